/*
 * runConnection dials TCP, layers TLS on it and performs the WebSocket upgrade with a bearer
 * token. It then loops on the socket until running turns false, handing text events to uiCallback
 * and queueing binary audio in an AudioMixer whose playback thread starts on the first chunk.
 * setTalking starts or stops a microphone thread that sends PCM through sendFrame, which masks
 * each frame and serializes writes on writeLock. token must be set and running true before
 * runConnection; out stays null until the handshake succeeds, so earlier sends return false. stop
 * clears running, stops talking and closes the socket.
 */
package app.core

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.os.SystemClock
import android.util.Base64
import app.util.VoiceConfig
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.security.SecureRandom
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Cliente do canal de voz ({@code /api/voz}): WebSocket escrito à mão sobre um socket TLS,
 * com quadros de texto para eventos e quadros binários com o áudio de cada participante.
 */
class VoiceClient(
    val sslFactory: SSLSocketFactory,
    val serverUrlProvider: () -> Any?,
    @JvmField val uiCallback: (Any?) -> Any?,
) {

    /**
     * True while no socket exists yet or the current one is not closed, so the mic loop ends once
     * a failed send or stop closes it.
     */
    private val isOpen: () -> Boolean get() = { socket?.isClosed != true }

    /**
     * Supplies both the handshake key and the per-frame masks; writeLock keeps frames from the
     * receive loop, setTalking and the mic thread from interleaving on the stream.
     */
    val rng = SecureRandom()
    val writeLock = Any()

    /**
     * Holds the plain socket during connect and the TLS socket afterwards, so stop or a failed
     * send closes whichever is current.
     */
    @Volatile
    var socket: Socket? = null

    @Volatile
    @JvmField
    var out: BufferedOutputStream? = null

    @Volatile
    @JvmField
    var audio: AudioMixer? = null

    @Volatile
    @JvmField
    var talking = false
    var micThread: Thread? = null
    @JvmField
    var receiveThread: Thread? = null

    @Volatile
    @JvmField
    var token: String? = null

    @Volatile
    @JvmField
    var running = false

    /**
     * Only the handshake and successful sends update this, so the ping fires after 10 s without
     * outgoing frames even while audio keeps arriving.
     */
    @Volatile
    var lastActivityMillis = 0L

    fun runConnection() {
        // Without a token this returns silently and never connects.
        val authToken = token ?: return
        val url = (serverUrlProvider() as String?) ?: throw IOException("sem servidor")
        val parsed = URL(url)
        // URL.port is -1 when the URL gives no port, which falls back to 443.
        val port = if (parsed.port > 0) parsed.port else 443
        val plain = Socket()
        socket = plain
        plain.connect(InetSocketAddress(parsed.host, port), 3000)
        plain.tcpNoDelay = true
        // autoClose is true, so closing the TLS socket also closes the plain one.
        val tls = sslFactory.createSocket(plain, parsed.host, port, true) as SSLSocket
        socket = tls
        // The 2 s read timeout lets the loop wake regularly to check running and the ping timer.
        tls.soTimeout = 2000
        tls.startHandshake()
        val output = BufferedOutputStream(tls.outputStream)
        val input = BufferedInputStream(tls.inputStream)
        val keyBytes = ByteArray(16).also { rng.nextBytes(it) }
        val key = Base64.encodeToString(keyBytes, Base64.NO_WRAP)
        // The Host header carries the port only when it differs from 443.
        val host = if (port == 443) {
            parsed.host
        } else {
            "${parsed.host}:$port"
        }
        val req = buildString {
            append("GET /api/voz HTTP/1.1\r\n")
            append("Host: ").append(host).append("\r\n")
            append("Upgrade: websocket\r\n")
            append("Connection: Upgrade\r\n")
            append("Sec-WebSocket-Key: ").append(key).append("\r\n")
            append("Sec-WebSocket-Version: 13\r\n")
            append("X-Voz-Versao: 2\r\n")
            append("Authorization: Bearer ").append(authToken).append("\r\n")
            append("\r\n")
        }
        output.write(req.toByteArray(Charsets.UTF_8))
        output.flush()
        val head = StringBuilder()
        // Reads the response head byte by byte until the blank line; EOF or more than 4096
        // characters fails the connection.
        while (!head.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0 || head.length > 4096) throw IOException("resposta inválida")
            head.append(b.toChar())
        }
        val statusLine = head.lineSequence().first()
        // Anything but a 101 status aborts, with the status line as the message.
        if (!statusLine.startsWith("HTTP/1.1 101")) throw IOException(statusLine)

        val mixer = AudioMixer()
        audio = mixer
        out = output
        lastActivityMillis = SystemClock.uptimeMillis()
        uiCallback("{\"ev\":\"estado\",\"on\":true}")
        while (running) {
            // A timeout before a frame's first byte just means idle and yields null, while a
            // timeout inside a frame becomes an IOException that ends the connection, since the
            // stream position would be lost.
            val frame = try {
                val first = input.read()
                if (first < 0) throw IOException("conexão fechada")
                try {
                    readFrame(input, first)
                } catch (e: SocketTimeoutException) {
                    throw IOException("quadro incompleto")
                }
            } catch (e: SocketTimeoutException) {
                null
            }
            if (frame != null) {
                val op = frame.first
                val data = frame.second
                when (op) {
                    0x1 -> {
                        val text = String(data, Charsets.UTF_8)
                        // A fim event marks the speaker named in de as paused and active and wakes
                        // the mixer; malformed JSON is ignored and the text still goes to the UI.
                        if (text.contains("\"ev\":\"fim\"")) {
                            try {
                                val from = JSONObject(text).getString("de")
                                synchronized(mixer.lock) {
                                    mixer.sources[from]?.let { it.paused = true; it.active = true }
                                    (mixer.lock as Object).notifyAll()
                                }
                            } catch (e: Throwable) {
                            }
                        }
                        uiCallback(text)
                    }
                    0x2 -> {
                        // 1 byte com o tamanho do nome, o nome e depois amostras PCM de 16 bits.
                        val nlen = if (data.isEmpty()) -1 else data[0].toInt() and 0xFF
                        // Rejects an empty payload or a name length that runs past the data.
                        if (nlen >= 0 && 1 + nlen <= data.size) {
                            val name = String(data, 1, nlen, Charsets.UTF_8)
                            val sampleCount = (data.size - 1 - nlen) / 2
                            if (sampleCount > 0 && mixer.running) {
                                val samples = ShortArray(sampleCount) { i ->
                                    val o = 1 + nlen + i * 2
                                    ((data[o].toInt() and 0xFF or (data[o + 1].toInt() shl 8))
                                        .toShort())
                                }
                                synchronized(mixer.lock) {
                                    // A speaker gets its queue on its first chunk; each chunk
                                    // unpauses it and stamps startTime.
                                    val source = mixer.sources.getOrPut(name) { TimedState() }
                                    source.paused = false
                                    source.startTime = SystemClock.uptimeMillis()
                                    source.buffer.addLast(samples)
                                    // count counts samples still queued. Dropping the head chunk
                                    // removes its size minus index, the part already played. At
                                    // least one chunk is always kept.
                                    source.count += sampleCount
                                    // Example: queued chunks of 100 and 100 with index 30 give
                                    // count 170; adding 100 makes 270, and if that exceeds
                                    // bufferLimit, dropping the head subtracts 70, leaving 200 and
                                    // index 0.
                                    while (
                                        source.count > mixer.bufferLimit &&
                                        source.buffer.size > 1
                                    ) {
                                        val gone = source.buffer.removeFirst()
                                        source.count -= gone.size - source.index
                                        source.index = 0
                                    }
                                    if (source.count >= mixer.backlogLimit) {
                                        source.active = true
                                    }
                                    (mixer.lock as Object).notifyAll()
                                }
                                // Checking and setting thread under the mixer's monitor ensures
                                // only one playback thread is started per mixer.
                                synchronized(mixer) {
                                    if (mixer.thread == null && mixer.running) {
                                        val t = Thread(WorkerRunnable(0, mixer), "telrano-radio-som")
                                        t.isDaemon = true
                                        t.start()
                                        mixer.thread = t
                                    }
                                }
                            }
                        }
                    }
                    // A ping is answered with a pong echoing its payload.
                    0x9 -> sendFrame(data, 0xA, data.size)
                    // A close frame ends the method without sending a close reply.
                    0x8 -> return
                }
            }
            // Sem tráfego há mais de 10 s: manda um ping de aplicação.
            val now = SystemClock.uptimeMillis()
            // A failed ping ends the connection; sendFrame has already closed the socket.
            if (now - lastActivityMillis > 10000 && !sendText("{\"p\":1}")) return
        }
    }

    /**
     * Synchronized with stop, so toggles cannot race; repeating the current state does nothing.
     * Stopping interrupts the mic thread and tells the server; starting tells the server first,
     * and if that send fails, talking is reset and the UI is told the channel is off.
     */
    @Synchronized
    fun setTalking(on: Boolean) {
        if (on == talking) return
        talking = on
        if (!on) {
            micThread?.interrupt()
            micThread = null
            sendText("{\"fala\":false}")
            return
        }
        if (!sendText("{\"fala\":true}")) {
            talking = false
            uiCallback("{\"ev\":\"estado\",\"on\":false}")
            return
        }
        val t = Thread({ captureLoop() }, "telrano-radio-mic")
        t.isDaemon = true
        t.start()
        micThread = t
    }

    /**
     * The recorder buffer holds four mic frames of 16-bit samples. Every setup failure releases
     * what exists, reports a mic error to the UI and swallows any error from the callback itself.
     */
    private fun captureLoop() {
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                VoiceConfig.sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                VoiceConfig.micFrameSamples * 2 * 4,
            )
        } catch (e: Throwable) {
            try {
                uiCallback("{\"ev\":\"mic\",\"erro\":\"indisponivel\"}")
            } catch (e: Throwable) {
            }
            return
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            try {
                uiCallback("{\"ev\":\"mic\",\"erro\":\"sem gravador\"}")
            } catch (e: Throwable) {
            }
            return
        }
        // Liga o cancelador de eco da plataforma, se houver.
        var aec: AcousticEchoCanceler? = null
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(rec.audioSessionId)?.also { it.enabled = true }
            }
        } catch (e: Throwable) {
            aec = null
        }
        val frame = ShortArray(VoiceConfig.micFrameSamples)
        try {
            rec.startRecording()
        } catch (e: Throwable) {
            rec.release()
            try {
                uiCallback("{\"ev\":\"mic\",\"erro\":\"sem gravador\"}")
            } catch (e: Throwable) {
            }
            return
        }
        var avisouRecusa = false
        try {
            while (talking && !Thread.currentThread().isInterrupted && isOpen()) {
                var got = 0
                // Fills a whole frame; a non-positive read stops filling, and the partial frame is
                // discarded by the continue below.
                while (got < frame.size) {
                    val n = rec.read(frame, got, frame.size - got)
                    if (n <= 0) break
                    got += n
                }
                if (got < frame.size) continue
                // Computes the RMS level into pico; for example [300,-300,300,-300] sums to
                // 360000, and sqrt(360000/4) = 300.
                var somada = 0L
                for (s in frame) somada += s.toLong() * s
                val pico = Math.sqrt(somada.toDouble() / frame.size)
                // Frames at or above vadThreshold go out as binary frames and a failed send stops
                // capture; quieter frames are dropped, and the first one above 150 after a send
                // warns the UI once with the rounded level.
                if (pico >= VoiceConfig.vadThreshold) {
                    if (!sendFrame(pcmBytes(frame), 0x2, frame.size * 2)) break
                    avisouRecusa = false
                } else if (!avisouRecusa && pico > 150) {
                    avisouRecusa = true
                    try {
                        uiCallback(
                            "{\"ev\":\"mic\",\"silencio\":true," +
                                "\"pico\":" + Math.round(pico) + "}"
                        )
                    } catch (e: Throwable) {
                    }
                }
            }
        } finally {
            // Release runs however the loop ends, including on interrupt or a send failure.
            try {
                aec?.release()
            } catch (e: Throwable) {
            }
            try {
                rec.release()
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Little-endian, matching how received audio is decoded; -1 becomes FF FF.
     */
    private fun pcmBytes(samples: ShortArray): ByteArray {
        val data = ByteArray(samples.size * 2)
        for (i in samples.indices) {
            val v = samples[i].toInt()
            data[i * 2] = (v and 0xFF).toByte()
            data[i * 2 + 1] = (v shr 8 and 0xFF).toByte()
        }
        return data
    }

    @Synchronized
    fun stop() {
        // Closing the socket afterwards makes a blocked read in the receive loop fail, so it exits
        // even mid-read.
        running = false
        setTalking(false)
        try {
            socket?.close()
        } catch (e: Throwable) {
        }
        receiveThread?.interrupt()
        receiveThread = null
    }

    fun sendText(text: String): Boolean {
        val bytes = text.toByteArray(Charsets.UTF_8)
        return sendFrame(bytes, 0x1, bytes.size)
    }

    fun sendFrame(payload: ByteArray, opcode: Int, length: Int): Boolean {
        val stream = out ?: return false
        val mask = ByteArray(4).also { rng.nextBytes(it) }
        // Client frames are always masked: the first byte sets FIN with the opcode, and lengths
        // under 126 fit the second byte. For length 300 the header is 0xFE, 0x01, 0x2C followed by
        // the 4-byte mask.
        val header = if (length < 126) 6 else 8
        val frame = ByteArray(header + length)
        var i = 0
        frame[i++] = (opcode or 0x80).toByte()
        if (length < 126) {
            frame[i++] = (length or 0x80).toByte()
        } else {
            frame[i++] = (126 or 0x80).toByte()
            frame[i++] = (length shr 8).toByte()
            frame[i++] = (length and 0xFF).toByte()
        }
        mask.copyInto(frame, i)
        i += 4
        // The XOR mask is applied outside the lock; only the write and flush are serialized.
        for (j in 0 until length) frame[i + j] = (payload[j].toInt() xor mask[j and 3].toInt()).toByte()
        try {
            synchronized(writeLock) {
                stream.write(frame)
                stream.flush()
            }
            lastActivityMillis = SystemClock.uptimeMillis()
            return true
        } catch (e: IOException) {
            // A write failure closes the socket, which ends the receive loop and makes isOpen
            // false for the mic thread.
            try {
                socket?.close()
            } catch (e: Throwable) {
            }
            return false
        }
    }

    /**
     * Takes the opcode from the low four bits of the first byte and ignores FIN and the mask bit.
     * A 16-bit extended length is read big-endian, so 0x7E then 0x01 0x00 gives 256, while 64-bit
     * lengths and anything over 65536 are rejected.
     */
    fun readFrame(input: BufferedInputStream, first: Int): Pair<Int, ByteArray> {
        val second = input.read()
        if (second < 0) throw IOException("conexão fechada")
        var length = (second and 0x7F).toLong()
        if (length == 126L) {
            val ext = ByteArray(2)
            var g = 0
            while (g < 2) {
                val n = input.read(ext, g, 2 - g)
                if (n < 0) throw IOException("conexão fechada")
                g += n
            }
            length = ((ext[0].toInt() and 0xFF shl 8) or (ext[1].toInt() and 0xFF)).toLong()
        } else if (length == 127L) {
            throw IOException("quadro grande demais")
        }
        if (length > 65536) throw IOException("quadro grande demais")
        val opcode = first and 0xF
        val data = ByteArray(length.toInt())
        var got = 0
        while (got < data.size) {
            val n = input.read(data, got, data.size - got)
            if (n < 0) throw IOException("conexão fechada")
            got += n
        }
        return opcode to data
    }

}
