package com.telrano.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.View;

import app.core.AudioMixer;
import app.core.JsBridge;
import app.core.TimedState;
import app.core.VoiceClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWebView;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.RecordingWebView.class, AppHost.RecordingAudioTrack.class})
public class VoiceTest {
    private StandInServer server;
    private AppHost host;
    private StandInServer.VoiceTestClient peer;

    // Closes the peer, then the host, then the server, and removes the fake microphone source so
    // the next test starts without one.
    @After
    public void tearDown() {
        if (peer != null) {
            peer.close();
        }
        if (host != null) {
            host.finish();
        }
        if (server != null) {
            server.stop();
        }
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void radioPlaysPeerAndSendsSpeech() throws Exception {
        JsBridge bridge = connect();
        bridge.vozLigar("segredo");
        // The JSON arrives inside a quoted script argument, so its quotes appear escaped in the
        // recorded script text.
        waitScript("\\\"ev\\\":\\\"ola\\\"");
        peer = StandInServer.voiceClientConnect("127.0.8.3", 443, "segredo", "ana");
        // The peer sends 1000 samples, each with the value 700, so exactly 1000 played samples of
        // 700 are expected.
        peer.sendAudio(pcm(1000, 700));
        long end = System.currentTimeMillis() + 5000;
        while (played(700) < 1000 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("with the clock held only the fim event drains a short burst", 1000, played(700));

        bridge.vozFalar(true);
        // Without RECORD_AUDIO granted, the first talk request reports a "mic" event and asks for
        // the permission with request code 5.
        waitScript("\\\"ev\\\":\\\"mic\\\"");
        assertEquals(5, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    // Samples 0–319 are 50 and samples 320–639 are 800, and the pattern repeats
                    // every 640 samples.
                    data[offset + i] = (short) (n++ / 320 % 2 == 0 ? 50 : 800);
                }
                return size;
            }
        });
        bridge.vozFalar(true);
        byte[] frame = nextAudio(peer);
        // A sent frame starts with a length byte, then that many bytes, then 640 bytes of PCM,
        // which is 320 samples.
        assertEquals(1 + 640, frame.length - frame[0]);
        for (int i = 1 + frame[0]; i < frame.length; i += 2) {
            // Each little-endian sample must be 800, so only the loud runs reach the peer and the
            // quiet 50-valued runs are never sent.
            assertEquals(800, (frame[i] & 0xFF) | (frame[i + 1] << 8));
        }
        bridge.vozFalar(false);
        bridge.vozDesligar();
        // Hanging up must send the peer a message containing "saiu".
        assertTrue(host.waitFor(() -> peer.received.stream().anyMatch(o -> o.toString().contains("\"saiu\"")), 5000));
    }

    @Test
    public void reconnectsAfterServerDrops() throws Exception {
        JsBridge bridge = connect();
        bridge.vozLigar("segredo");
        waitScript("\\\"ev\\\":\\\"ola\\\"");
        server.stop();
        waitScript("\\\"on\\\":false");
        // Counts earlier "ola" events so that only a new one, sent after the server restarts on
        // the same address, passes.
        int before = count("\\\"ev\\\":\\\"ola\\\"");
        server = StandInServer.start("127.0.8.3", 443, "demo");
        assertTrue(host.waitFor(() -> count("\\\"ev\\\":\\\"ola\\\"") > before, 8000));
    }

    @Test
    public void frameLimitsAndMasking() throws Exception {
        VoiceClient client = new VoiceClient((SSLSocketFactory) SSLSocketFactory.getDefault(), () -> null, x -> null);
        byte[] big = new byte[65535];
        big[0] = 7;
        byte[] in = new byte[3 + 65535];
        // Length byte 126 means a 16-bit length follows, here 0xFFFF = 65535. The 0x82 first byte
        // is passed as an argument instead of being read from the stream.
        in[0] = (byte) 126;
        in[1] = (byte) 0xFF;
        in[2] = (byte) 0xFF;
        System.arraycopy(big, 0, in, 3, big.length);
        kotlin.Pair<Integer, byte[]> got = client.readFrame(stream(in), 0x82);
        assertEquals(2, (int) got.getFirst());
        assertArrayEquals(big, got.getSecond());
        try {
            // A frame using the 64-bit length form, with no payload after it, must fail with an
            // IOException.
            client.readFrame(stream(new byte[] {127, 0, 0, 0, 0, 0, 0, 0, 1}), 0x82);
            fail();
        } catch (Exception expected) {
            assertTrue(expected instanceof IOException);
        }

        // Sending fails before any output stream is attached, which is why out is replaced with a
        // capturing buffer next.
        assertFalse(client.sendText("x"));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        client.out = new BufferedOutputStream(sent);
        for (int length : new int[] {100, 640}) {
            sent.reset();
            byte[] payload = pcm(length / 2, 1234);
            assertTrue(client.sendFrame(payload, 2, length));
            byte[] f = sent.toByteArray();
            // Lengths under 126 fit in the second byte. Longer ones take a 16-bit extended length,
            // and a 4-byte mask key always follows. For 100 bytes that gives 2 + 4 + 100 = 106,
            // and for 640 bytes 4 + 4 + 640 = 648.
            int h = length < 126 ? 2 : 4;
            assertEquals(h + 4 + length, f.length);
            assertEquals(0x82, f[0] & 0xFF);
            assertEquals(0x80, f[1] & 0x80);
            assertEquals(length, h == 2 ? f[1] & 0x7F : (f[2] & 0xFF) << 8 | f[3] & 0xFF);
            for (int i = 0; i < length; i++) {
                // Unmasks each payload byte by XOR with key byte i & 3, which is stored just after
                // the header.
                assertEquals(payload[i], (byte) (f[h + 4 + i] ^ f[h + (i & 3)]));
            }
        }
    }

    @Test
    public void mixerWaitsForBacklogAndDrainsQuietSources() throws Exception {
        AudioMixer mixer = new AudioMixer();
        TimedState waiting = source(mixer, "a", 100, 500);
        int[] mixed = new int[320];
        // The only source is inactive and was just filled, so mix produces nothing yet.
        assertFalse(mixer.mix(mixed));
        TimedState playing = source(mixer, "b", 200, 300);
        playing.active = true;
        // Only active source b is mixed: its 200 samples of 300 fill slots 0–199, the rest stay 0,
        // and b ends inactive and empty.
        assertTrue(mixer.mix(mixed));
        assertEquals(300, mixed[0]);
        assertEquals(0, mixed[200]);
        assertFalse(playing.active);
        assertEquals(0, playing.count);

        // Backdating a's start by 2 s makes its backlog old enough to play: its 100 samples fill
        // slots 0–99. Once it is drained, the next mix returns false and removes it.
        waiting.startTime = SystemClock.uptimeMillis() - 2000;
        assertTrue(mixer.mix(mixed));
        assertEquals(500, mixed[99]);
        assertEquals(0, mixed[100]);
        assertEquals(0, waiting.count);
        assertFalse(mixer.mix(mixed));
        assertFalse(mixer.sources.containsKey("a"));
    }

    // Queues samples in 50-sample chunks and sets count to match, so samples should be a multiple
    // of 50.
    private static TimedState source(AudioMixer mixer, String name, int samples, int value) {
        TimedState state = new TimedState();
        for (int i = 0; i < samples; i += 50) {
            state.buffer.addLast(toShorts(pcm(50, value)));
        }
        state.count = samples;
        mixer.sources.put(name, state);
        return state;
    }

    // Connects by typing the address manually and waits up to 15 s for the WebView to show, then
    // returns the bridge registered under "TelranoAndroid".
    private JsBridge connect() throws Exception {
        AppHost.RecordingWebView.scripts.clear();
        AppHost.RecordingAudioTrack.played.clear();
        server = StandInServer.start("127.0.8.3", 443, "demo");
        host = AppHost.launch();
        host.activity.manualIp.setText("127.0.8.3");
        host.activity.findViewById(R.id.manual_connect).performClick();
        assertTrue(host.waitFor(() -> host.activity.getWebView().getVisibility() == View.VISIBLE, 15000));
        return (JsBridge) Shadow.<ShadowWebView>extract(host.activity.getWebView()).getJavascriptInterface("TelranoAndroid");
    }

    private void waitScript(String part) {
        assertTrue(part, host.waitFor(() -> count(part) > 0, 8000));
    }

    // Locks the shared list while streaming over it and counts only __telranoVoz calls containing
    // the fragment.
    private static int count(String part) {
        synchronized (AppHost.RecordingWebView.scripts) {
            return (int) AppHost.RecordingWebView.scripts.stream().filter(s -> s.contains("__telranoVoz(") && s.contains(part)).count();
        }
    }

    private static int played(int value) {
        synchronized (AppHost.RecordingAudioTrack.played) {
            return (int) AppHost.RecordingAudioTrack.played.stream().filter(s -> s == value).count();
        }
    }

    private byte[] nextAudio(StandInServer.VoiceTestClient client) throws Exception {
        Object[] frame = new Object[1];
        // Polls the peer's queue, skipping entries that are not byte arrays, until a binary frame
        // turns up. The one-element array keeps that frame between calls to the supplier.
        BooleanSupplier got = () -> {
            Object o;
            while (frame[0] == null && (o = client.received.poll()) != null) {
                frame[0] = o instanceof byte[] ? o : null;
            }
            return frame[0] != null;
        };
        assertTrue(host.waitFor(got, 8000));
        return (byte[]) frame[0];
    }

    private static BufferedInputStream stream(byte[] data) {
        return new BufferedInputStream(new ByteArrayInputStream(data));
    }

    // Encodes 16-bit little-endian PCM: for example, 700 = 0x02BC gives the bytes 0xBC, 0x02.
    private static byte[] pcm(int samples, int value) {
        byte[] data = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            data[i * 2] = (byte) value;
            data[i * 2 + 1] = (byte) (value >> 8);
        }
        return data;
    }

    private static short[] toShorts(byte[] pcm) {
        short[] s = new short[pcm.length / 2];
        for (int i = 0; i < s.length; i++) {
            // The low byte is masked to stay unsigned, while the high byte keeps its sign, which
            // restores negative samples.
            s[i] = (short) ((pcm[i * 2] & 0xFF) | (pcm[i * 2 + 1] << 8));
        }
        return s;
    }
}
