package app.core

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import com.telrano.app.MainActivity
import com.telrano.app.R
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.nio.charset.Charset
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

private const val MDNS_HOST = "telrano.local"
private const val ORG_URN_PREFIX = "urn:telrano:org:"

internal fun MainActivity.startSearch(manualIp: String?) {
    // Mostra o indicador de carregamento e dispara a busca em segundo plano.
    showingError = false
    loadingView.visibility = View.VISIBLE
    this.loadingText.setText(R.string.loading_searching)
    loadingStep.text = ""
    loadingBell.start()
    errorView.visibility = View.GONE
    webView.visibility = View.INVISIBLE
    executor.execute(ServerTask(this, manualIp))
}

internal fun MainActivity.onManualIpSubmit() {
    val ip = this.manualIp.text.toString().trim()
    val partes = ip.split('.')
    if (partes.size != 4 || partes.any { it.toIntOrNull()?.let { n -> n in 0..255 } != true || it.length > 3 }) {
        postMessage(getString(R.string.manual_invalid))
        return
    }
    startSearch(ip)
}

internal fun MainActivity.postMessage(message: String) {
    mainHandler.post { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
}

internal fun MainActivity.postError(message: String) {
    mainHandler.post { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
}

internal fun MainActivity.showErrorState(message: String) {
    this.errorMessage.text = message
    // "Esquecer este servidor" só serve se já houver uma chave guardada e o servidor não rodar neste aparelho.
    findViewById<View>(R.id.forget_server).visibility =
        if (getSharedPreferences("telrano", Context.MODE_PRIVATE).getString("servidorChave", null) != null &&
            !ServerControl.isServerOn(this)) View.VISIBLE else View.GONE
    // Mantém o IP digitado; se o campo estiver vazio, pré-preenche com o último usado.
    if (manualIp.text.isEmpty()) {
        getSharedPreferences("telrano", Context.MODE_PRIVATE).getString("lastIp", null)?.let { manualIp.setText(it) }
    }
    loadingBell.stop()
    loadingView.visibility = View.GONE
    errorView.visibility = View.VISIBLE
    webView.visibility = View.INVISIBLE
}

internal fun MainActivity.showContent() {
    loadingBell.stop()
    loadingView.visibility = View.GONE
    errorView.visibility = View.GONE
    webView.visibility = View.VISIBLE
}

/** Apêndice com a versão do app. */
internal val MainActivity.appVersionSuffix: String get() {
    val versao = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull()
    return "\n\n(app ${versao ?: "?"})"
}

/**
 * Aceita o certificado do servidor só se foi emitido pela CA do app, for de entidade final
 * e trouxer a organização na URI alternativa; a primeira organização vista fica guardada.
 */
internal fun MainActivity.verifyServerCertificate(cert: X509Certificate): Boolean {
    try {
        cert.checkValidity()
        cert.verify(caCertificate.publicKey)
    } catch (_: Exception) {
        return false
    }
    if (cert.basicConstraints != -1) return false
    val usos = cert.extendedKeyUsage
    if (usos == null || !usos.contains("1.3.6.1.5.5.7.3.1")) return false
    val nomes = cert.subjectAlternativeNames ?: return false
    // Tipo 6 = URI.
    val entrada = nomes.firstOrNull {
        it.size >= 2 && it[0] == 6 && (it[1] as? String)?.startsWith(ORG_URN_PREFIX) == true
    } ?: return false
    val org = (entrada[1] as String).removePrefix(ORG_URN_PREFIX)
    val prefs = getSharedPreferences("telrano", Context.MODE_PRIVATE)
    val orgSalva = prefs.getString("org", null)
    if (orgSalva == null) {
        prefs.edit().putString("org", org).apply()
        return true
    }
    return orgSalva == org
}

internal fun MainActivity.requestBluetoothPermissions() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val faltando = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (faltando.isNotEmpty()) requestPermissions(faltando.toTypedArray(), 4)
    }
}

internal fun createNotificationChannels(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java)
    val canais = arrayOf(
        NotificationChannel("servico", context.getString(R.string.channel_service), NotificationManager.IMPORTANCE_MIN),
        NotificationChannel("chamados", context.getString(R.string.channel_calls), NotificationManager.IMPORTANCE_HIGH)
            .apply {
                setSound(null, null)
                enableVibration(false)
            }
    )
    manager.createNotificationChannels(canais.asList())
}

internal fun MainActivity.hexToBytes(hex: String): ByteArray =
    ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

/**
 * Monta a URL do servidor; a porta 443 fica implícita.
 */
internal fun MainActivity.buildServerUrl(host: String, port: Int): String =
    if (port == 443) "https://$host/" else "https://$host:$port/"

/**
 * Pede a chave pública do servidor candidato via API local e devolve o SHA-256 dela em hex,
 * ou null se a assinatura do desafio não conferir.
 */
internal fun MainActivity.requestSignedServerKey(host: String, port: Int): String? {
    // Desafio aleatório que o servidor precisa assinar.
    val desafio = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    val ssl = apiClient
    val (chave, assinatura) = try {
        val path = "/api/identidade?desafio=$desafio"
        val url = URL((if (port == 443) "https://$host" else "https://$host:$port") + path)
        val conn = (url.openConnection() as HttpsURLConnection).apply {
            sslSocketFactory = ssl.socketFactory
            // A identidade é conferida pela assinatura abaixo, não pelo nome do host.
            hostnameVerifier = HostnameVerifier { _, _ -> true }
            connectTimeout = 1500
            readTimeout = 3000
            useCaches = false
        }
        try {
            if (conn.responseCode != 200) return null
            val corpo = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            val json = JSONObject(corpo)
            val k = json.optString("chave").takeIf { it.isNotEmpty() } ?: return null
            val a = json.optString("assinatura")
            k to a
        } finally {
            conn.disconnect()
        }
    } catch (_: Exception) {
        return null
    }

    // Prova de identidade: o servidor precisa ter assinado o desafio com a chave privada correspondente.
    val aceito = runCatching {
        val chaveBytes = hexToBytes(chave)
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(chaveBytes))
        val assinado = Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update("telrano-servidor\n$desafio".toByteArray())
            verify(hexToBytes(assinatura))
        }
        if (!assinado) return@runCatching null
        MessageDigest.getInstance("SHA-256").digest(chaveBytes)
            .joinToString("") { "%02x".format(it) }
    }.getOrNull() ?: return null

    return aceito
}

/**
 * Confere a chave do servidor em [host]:[port] com a chave salva. Servidores com outra chave
 * ficam anotados à parte.
 */
internal fun MainActivity.storeServer(host: String, port: Int): Boolean {
    val chave = requestSignedServerKey(host, port)
    val chaveSalva = getSharedPreferences("telrano", Context.MODE_PRIVATE).getString("servidorChave", null)
    if (chaveSalva == null) {
        // Primeira conexão: ainda não há chave salva, então o servidor é aceito se provou a posse da chave.
        if (chave == null) return false
        serverKeys[host] = chave
        return true
    }
    if (chave != null && chave == chaveSalva) {
        serverKeys[host] = chave
        return true
    }
    otherServers.add(host)
    return false
}

internal fun MainActivity.probePort(host: InetAddress): Int? {
    val deadline = SystemClock.uptimeMillis() + 5000
    while (true) {
        for (port in MainActivity.securePorts) {
            try {
                Socket().use { it.connect(InetSocketAddress(host, port), 1500) }
                return port
            } catch (_: ConnectException) {
            } catch (_: IOException) {
                return null
            }
        }

        if (SystemClock.uptimeMillis() + 200 >= deadline) return null
        Thread.sleep(200)
    }
}

/**
 * Sonda o host e confirma se é o servidor Telrano validando sua chave via API local.
 */
internal fun MainActivity.probeServerPort(host: InetAddress): Int? {
    val addr = host.hostAddress ?: return null
    val port = probePort(host) ?: return null
    if (!apiClient.isHostReachable(addr, port)) return null
    return if (storeServer(addr, port)) port else null
}

internal fun resolveServerUrl(
    configuredUrl: String?,
    configuredAddress: InetAddress?,
    activity: MainActivity,
    address: InetAddress,
    port: Int
): ScanFound {
    val host = address.hostAddress ?: ""
    // Reaproveita a URL configurada quando o host e a porta coincidem.
    if (configuredUrl != null && address == configuredAddress) {
        val configuredPort = Uri.parse(configuredUrl).port
        if ((if (configuredPort == -1) 443 else configuredPort) == port) return ScanFound(configuredUrl, address)
    }
    return ScanFound(activity.buildServerUrl(host, port), address)
}

internal fun MainActivity.scanAddresses(
    hosts: List<InetAddress>,
    messageResId: Int,
    prefix: String,
    found: AtomicReference<ScanFound>,
    callback: (Any?, Any?) -> Any?
) {
    if (hosts.isEmpty()) return
    val pool = Executors.newFixedThreadPool(48)
    val progress = AtomicInteger()
    val targets = ArrayList(hosts)
    try {
        // Uma sonda por host; cada uma para assim que outra achar o servidor.
        val jobs = hosts.map { host ->
            pool.submit(ProbeTask(found, this, host, callback, progress, targets, messageResId, prefix))
        }
        // Espera as tarefas em ordem e para assim que alguma achar o servidor.
        for (job in jobs) {
            if (found.get() != null) break
            try {
                job.get()
            } catch (_: Throwable) {
            }
        }
    } finally {
        pool.shutdownNow()
    }
}

internal fun readUint16(data: ByteArray, offset: Int): Int =
    ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)

internal fun buildDnsQuery(id: Int): ByteArray {
    val out = ByteArrayOutputStream()
    // Cabeçalho: id, flags zeradas e uma pergunta.
    out.write(byteArrayOf((id shr 8).toByte(), id.toByte(), 0, 0, 0, 1, 0, 0, 0, 0, 0, 0))
    for (label in MDNS_HOST.trimEnd('.').split('.')) {
        val bytes = label.toByteArray(Charsets.UTF_8)
        out.write(bytes.size)
        out.write(bytes)
    }
    out.write(0)
    // QTYPE A, QCLASS IN.
    out.write(byteArrayOf(0, 1, 0, 1))
    return out.toByteArray()
}

internal fun skipDnsName(data: ByteArray, offset: Int, end: Int): Int? {
    var i = offset
    while (i < end) {
        val size = data[i].toInt() and 0xFF
        if (size == 0) return i + 1
        if ((size and 0xC0) == 0xC0) return i + 2
        i += size + 1
    }
    return null
}

private fun readDnsName(data: ByteArray, offset: Int, end: Int): String? {
    val labels = ArrayList<String>()
    var i = offset
    var jumps = 0
    while (i < end) {
        val size = data[i].toInt() and 0xFF
        if (size == 0) return labels.joinToString(".").lowercase(Locale.ROOT)
        if ((size and 0xC0) == 0xC0) {
            // Ponteiro de compressão; os saltos são limitados para não entrar em laço.
            if (++i >= end || ++jumps > 8) return null
            i = ((size and 0x3F) shl 8) or (data[i].toInt() and 0xFF)
        } else {
            val start = i + 1
            if (start + size > end) return null
            labels += String(data, start, size, Charsets.UTF_8)
            i += size + 1
        }
    }
    return null
}

internal fun parseMdnsResponse(data: ByteArray, length: Int, id: Int): Inet4Address? {
    if (length < 12) return null
    val flags = readUint16(data, 2)
    if ((flags and 0x8000) == 0 || readUint16(data, 0) != id) return null
    val queryName = MDNS_HOST.trimEnd('.').lowercase(Locale.ROOT)
    var o = 12
    repeat(readUint16(data, 4)) {
        o = (skipDnsName(data, o, length) ?: return null) + 4
    }
    repeat(readUint16(data, 6)) {
        val name = readDnsName(data, o, length) ?: return null
        val nameEnd = skipDnsName(data, o, length) ?: return null
        val rdata = nameEnd + 10
        if (rdata > length) return null
        val type = readUint16(data, nameEnd)
        val rdLength = readUint16(data, nameEnd + 8)
        o = rdata + rdLength
        if (o > length) return null
        if (type == 1 && rdLength == 4 && name == queryName) {
            return InetAddress.getByAddress(data.copyOfRange(rdata, rdata + 4)) as Inet4Address
        }
    }
    return null
}

/**
 * Oferece ligar o servidor neste aparelho, se ele ainda não estiver ligado.
 */
internal fun MainActivity.showServerOfferDialog() {
    if (isDestroyed || ServerControl.isServerOn(this)) return
    AlertDialog.Builder(this)
        .setTitle(R.string.server_offer_title)
        .setMessage(R.string.server_offer_message)
        .setPositiveButton(R.string.server_offer_yes, DialogClickListener(2, this))
        .setNegativeButton(R.string.server_offer_no, null)
        .show()
}

internal fun MainActivity.ipPrefix(addr: InetAddress): String {
    val b = addr.address
    val u = { i: Int -> b[i].toInt() and 0xFF }
    return "${u(0)}.${u(1)}.${u(2)}"
}

internal fun MainActivity.buildAddressRange(base: InetAddress, range: IntProgression): ArrayList<InetAddress> {
    val hosts = ArrayList<InetAddress>(10)
    for (lastOctet in range) {
        val ip = base.address.copyOf()
        ip[3] = lastOctet.toByte()
        hosts += InetAddress.getByAddress(ip)
    }
    return hosts
}

/**
 * Revoga a confiança neste servidor: apaga a chave, a última URL e o último IP salvos.
 */
internal fun MainActivity.clearServerPrefs() {
    getSharedPreferences("telrano", Context.MODE_PRIVATE).edit()
        .remove("servidorChave")
        .remove("lastUrl")
        .remove("lastIp")
        .apply()
}

/** Mostra o passo da busca na linha de carregamento. */
internal fun MainActivity.postLoadingStep(message: String) {
    mainHandler.post(ServerTask(this, message, 3))
}

/** Fecha [closeable]; um erro ao fechar não encobre [cause], que segue como o erro principal. */
internal fun closeFinally(closeable: Closeable?, cause: Throwable?) {
    if (closeable == null) return
    if (cause == null) {
        closeable.close()
        return
    }
    try {
        closeable.close()
    } catch (e: Throwable) {
        cause.addSuppressed(e)
    }
}

internal fun forEachLine(reader: BufferedReader, action: ReflectedFunctionRef) {
    reader.use { it.forEachLine { line -> action.invokeAdapted(line) } }
}

internal fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

internal fun writeText(stream: OutputStream, text: String, charset: Charset) {
    stream.write(text.toByteArray(charset))
}
