/*
 * Runs one of two long-lived loops chosen by kind. Kind 0 builds a 16 kHz mono 16-bit streaming
 * audio track and keeps writing frames from the AudioMixer while it runs, then releases the track
 * and clears the mixer's thread under the mixer's lock. Any other kind supervises a native server
 * binary for ServerService. It starts the process with environment settings, passes its output to
 * the server log, waits for it to exit, and restarts it after one second until the service is
 * stopping or the thread is interrupted.
 */
package app.core;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.provider.Settings;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import com.telrano.app.ServerService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public final class WorkerRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public WorkerRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AudioMixer mixer = (AudioMixer) this.target;
                AudioTrack track = null;
                try {
                    int minBufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);
                    track = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                            .setAudioFormat(new AudioFormat.Builder().setSampleRate(16000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                            .setBufferSizeInBytes(Math.max(minBufferSize, mixer.frameSize * 8))
                            .setTransferMode(AudioTrack.MODE_STREAM).build();
                } catch (Exception e) {
                }
                // If no track could be built, nothing is played.
                if (track != null) {
                    int frameSize = mixer.frameSize;
                    int[] mixed = new int[frameSize];
                    short[] samples = new short[frameSize];
                    try {
                        track.play();
                        while (mixer.running) {
                            // Only frames for which mix returns true are written; otherwise the
                            // loop goes straight back to checking running.
                            if (mixer.mix(mixed)) {
                                // Mixed values are int sums that can exceed 16 bits; for example,
                                // 40000 becomes 32767 and -40000 becomes -32768.
                                for (int i = 0; i < frameSize; i++) {
                                    // Clip the mixed sum to the 16-bit sample range
                                    samples[i] = (short) ServerDiscoveryKt.clamp(mixed[i], -32768, 32767);
                                }
                                // In stream mode this write blocks by default, which paces the
                                // loop to playback speed.
                                track.write(samples, 0, mixer.frameSize);
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        // Cleanup failures are swallowed so that the mixer's thread field is still
                        // cleared.
                        try {
                            track.pause();
                            track.flush();
                            track.release();
                        } catch (Throwable e) {
                        }
                        synchronized (mixer) {
                            mixer.thread = null;
                        }
                    }
                }
                return;
            }
            default: {
                ServerService service = (ServerService) this.target;
                ServerControl control = ServerService.control;
                File binary = new File(service.getApplicationInfo().nativeLibraryDir, "libacena_servidor.so");
                // The data directory is created if absent and used both as the working directory
                // and in the environment.
                File dataDir = ServerControl.dataFile(service);
                dataDir.mkdirs();
                // Keep the native server running, restarting it whenever it exits
                while (!service.stopping) {
                    try {
                        // Standard error is merged into standard output, so a single reader sees
                        // all of the server's output.
                        ProcessBuilder builder = new ProcessBuilder(binary.getPath()).redirectErrorStream(true)
                                .directory(dataDir);
                        Map<String, String> env = builder.environment();
                        env.put("TELRANO_DATA", dataDir.getPath());
                        env.put("TELRANO_ENV", new File(service.getFilesDir(), "telrano.env").getPath());
                        env.put("TELRANO_CHIP", ServerService.getDeviceName());
                        String androidId = Settings.Secure.getString(service.getContentResolver(), Settings.Secure.ANDROID_ID);
                        // TELRANO_ID is set only when the platform returns an id.
                        if (androidId != null) {
                            env.put("TELRANO_ID", androidId);
                        }
                        String bridge = service.printerInfo;
                        if (bridge != null) {
                            env.put("TELRANO_PONTE", bridge);
                        }
                        Process process = builder.start();
                        // running stays true from a successful start until the process exits or a
                        // later step fails.
                        service.bridgeProcess = process;
                        ServerService.running = true;
                        InputStream inputStream = process.getInputStream();
                        Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                        InputStreamReader reader = new InputStreamReader(inputStream, Charsets.UTF_8);
                        // The reader is paired with a kind 2 ReflectedFunctionRef, which appends
                        // each output line to the control log.
                        ServerDiscoveryKt.forEachLine(new BufferedReader(reader, 8192),
                                new ReflectedFunctionRef(control, ServerControl.class, "addLog", "addLog(Ljava/lang/String;)V", 0, 2));
                        // waitFor blocks until the process exits; an interrupt here ends the
                        // supervisor loop.
                        int exitCode = process.waitFor();
                        ServerService.running = false;
                        // The exit is logged only when the service is not stopping; for example,
                        // exit code 1 logs a restart message.
                        if (!service.stopping) {
                            ServerControl.appendLog(control, "[android] o servidor saiu (c\u00f3digo " + exitCode + "); reiniciando");
                        }
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        // A failed start also clears running and retries after the same one-second
                        // pause.
                        ServerService.running = false;
                        ServerControl.appendLog(control, "[android] falha ao iniciar o servidor: " + e.getMessage());
                    }
                    try {
                        // One second between restarts keeps a binary that fails at once from
                        // restarting in a tight loop.
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // Cleared only after the loop ends, which happens when the service is stopping or
                // the thread was interrupted.
                service.bridgeProcess = null;
                return;
            }
        }
    }
}
