package com.telrano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.View;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.core.JsBridge;
import app.core.ServerDiscoveryKt;
import stubs.StandInServer;

/**
 * RecordingWebView stands in for Robolectric's WebView shadow so that every evaluateJavascript
 * call is kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class JsBridgeTest {
    /**
     * A short image data URL, used only as share content.
     */
    private static final String PNG = "data:image/png;base64,iVBORw0K";
    private StandInServer server;
    private AppHost host;
    private MainActivity activity;
    private JsBridge bridge;

    @Before
    public void connect() throws Exception {
        server = StandInServer.start("127.0.7.3", 443, "demo");
        // The recorded script list is static and carries over from earlier tests.
        AppHost.RecordingWebView.scripts.clear();
        AppHost.wifi("127.0.7.20");
        host = AppHost.launch();
        activity = host.activity;
        assertTrue(host.waitFor(() -> activity.getWebView().getVisibility() == View.VISIBLE, 15000));
        bridge = (JsBridge) Shadow.<ShadowWebView>extract(activity.getWebView()).getJavascriptInterface("TelranoAndroid");
    }

    @After
    public void close() {
        host.finish();
        server.stop();
        // serverInfoReportsDeviceServer sets these static fields; without the reset they would
        // leak into later tests.
        ServerService.interfaceName = null;
        ServerService.running = false;
    }

    private String httpDone(int id) {
        // The comma after the id keeps id 1 from matching an answer for id 10; after 8 s without
        // an answer this returns null.
        host.waitFor(() -> script("__telranoHttpDone(" + id + ",") != null, 8000);
        return script("__telranoHttpDone(" + id + ",");
    }

    private String script(String part) {
        // RecordingWebView adds to the list under the same lock.
        synchronized (AppHost.RecordingWebView.scripts) {
            for (String s : AppHost.RecordingWebView.scripts) {
                if (s.contains(part)) {
                    return s;
                }
            }
        }
        return null;
    }

    private boolean toast(int text, Object... args) {
        boolean shown = host.waitFor(() -> activity.getString(text, args).equals(ShadowToast.getTextOfLatestToast()), 5000);
        // After the reset, the next check cannot pass on this same toast.
        ShadowToast.reset();
        return shown;
    }

    private List<Notification> calls() {
        List<Notification> calls = new ArrayList<>();
        for (StatusBarNotification n : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // Only notifications on channel chamados count, so the one active from launch is left
            // out.
            if ("chamados".equals(n.getNotification().getChannelId())) {
                calls.add(n.getNotification());
            }
        }
        return calls;
    }

    @Test
    public void httpSendsQueryAndAnswersPage() {
        // The arguments are id, method, path, query as JSON and body; the number 5 must reach the
        // server as the string "5".
        bridge.http(1, "GET", "/api/eco", "{\"z\":\"1 2\",\"X-Teste\":5}", null);
        String done = httpDone(1);
        // The guard window.__telranoHttpDone&& skips the call on a page without the handler; the
        // id comes first, then the status.
        assertTrue(done, done.startsWith("window.__telranoHttpDone&&window.__telranoHttpDone(1,200,"));
        // The echoed JSON arrives inside a JavaScript string literal, so each quote shows as \".
        assertTrue(done, done.contains("\\\"consulta\\\":{\\\"z\\\":\\\"1 2\\\",\\\"X-Teste\\\":\\\"5\\\"},\\\"cabecalhos\\\":{}"));
        // The last argument, here null, carries the error.
        assertTrue(done, done.endsWith(",null)"));
    }

    @Test
    public void httpDropsRelativePathAndSendsMalformedQueryWithout() {
        // A path that does not start with "/" is dropped: there is no answer for id 1 and nothing
        // in the server log.
        bridge.http(1, "GET", "api/eco", "{}", null);
        // Query text that does not parse is sent as an empty query, while the method, path and
        // body still go through.
        bridge.http(2, "POST", "/api/eco", "{nada", "corpo");
        String done = httpDone(2);
        assertTrue(done, done.contains("\\\"metodo\\\":\\\"POST\\\",\\\"caminho\\\":\\\"\\/api\\/eco\\\",\\\"consulta\\\":{}"));
        assertTrue(done, done.contains("\\\"corpo\\\":\\\"corpo\\\""));
        assertNull(script("__telranoHttpDone(1,"));
        assertFalse(server.log.toString(), server.log.toString().contains(" api/eco"));
        server.stop();
        bridge.http(3, "GET", "/api/eco", null, null);
        // Each turn moves the main looper on one more second, so delays scheduled there pass while
        // the request to the stopped server fails.
        host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return script("__telranoHttpDone(3,") != null;
        }, 8000);
        // The failure answers status 0, null as the third argument and a string as the fourth.
        assertTrue(script("__telranoHttpDone(3,"), script("__telranoHttpDone(3,").contains("__telranoHttpDone(3,0,null,\""));
    }

    @Test
    public void pageReadyShowsPageUnlessErrorScreen() {
        activity.getWebView().setVisibility(View.INVISIBLE);
        bridge.pageReady();
        assertTrue(host.waitFor(() -> activity.getWebView().getVisibility() == View.VISIBLE, 2000));
        // While the error screen is up, pageReady must leave the WebView hidden.
        activity.showingError = true;
        ServerDiscoveryKt.showErrorState(activity, "erro");
        activity.getWebView().setVisibility(View.INVISIBLE);
        bridge.pageReady();
        host.step();
        assertEquals(View.INVISIBLE, activity.getWebView().getVisibility());
    }

    @Test
    public void exitAppFinishes() {
        bridge.exitApp();
        assertTrue(host.waitFor(activity::isFinishing, 2000));
    }

    @Test
    public void stopServerTurnsOffForgetsAndSearches() {
        activity.getSharedPreferences("servidor", 0).edit().putBoolean("ligado", true).apply();
        assertTrue(activity.getSharedPreferences("telrano", 0).contains("lastUrl"));
        bridge.stopServer();
        shadowOf(Looper.getMainLooper()).idle();
        // Read straight from the shadow, because host.step() would hand the stop to relayServices
        // and empty the queue.
        assertEquals(ServerService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(activity.getSharedPreferences("servidor", 0).getBoolean("ligado", true));
        assertFalse(activity.getSharedPreferences("telrano", 0).contains("lastUrl"));
        // With lastUrl forgotten, the loading view shows over a hidden page.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.INVISIBLE, activity.getWebView().getVisibility());
    }

    @Test
    public void notifyCallWhilePausedUntilResume() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // One notification is active from launch, on another channel.
        assertEquals(1, manager.getActiveNotifications().length);
        bridge.notifyCall("Mesa 0");
        assertEquals(0, calls().size());
        host.controller.pause();
        bridge.notifyCall("Mesa 1");
        bridge.notifyCall("Mesa 2");
        // The 201-character name is refused, so only Mesa 1 and Mesa 2 are posted.
        bridge.notifyCall("x".repeat(201));
        List<Notification> calls = calls();
        assertEquals(2, calls.size());
        assertEquals("Mesa 2", calls.get(1).extras.getString(Notification.EXTRA_TITLE));
        // Resuming removes the call notifications and leaves the launch one.
        host.controller.resume();
        assertEquals(0, calls().size());
        assertEquals(1, manager.getActiveNotifications().length);
    }

    @Test
    public void saveFileWritesDownloadAndOpensPdf() throws Exception {
        // Drains earlier activity starts so the next one read comes from saveFile.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        // The '/', ':' and '*' in the name each become '_', so "a/b:c*.pdf" is saved as
        // "a_b_c_.pdf".
        bridge.saveFile("a/b:c*.pdf", "application/pdf", "data:application/pdf;base64,JVBERi0xLjQ=");
        assertTrue(toast(R.string.download_saved, "a_b_c_.pdf"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()));
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals("%PDF-1.4", new String(in.readAllBytes()));
        }
        bridge.saveFailed();
        assertTrue(toast(R.string.download_failed));
    }

    @Test
    public void shareFileStoresPictureAndOpensChooser() {
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        // A blank name is stored as "imagem", and the caption goes out as EXTRA_TEXT.
        bridge.shareFile("  ", "image/png", PNG, "veja");
        host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 3000);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("veja", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals("imagem", insert.getContentValues().getAsString("_display_name"));
        assertEquals("Pictures/Telrano", insert.getContentValues().getAsString("relative_path"));
    }

    @Test
    public void filesRefuseTooLargeAndBadData() {
        // 20,971,520 characters of base64 (20 × 1024 × 1024); both save and share refuse it.
        String big = "data:text/plain;base64," + "A".repeat(20971520);
        bridge.saveFile("a.txt", "text/plain", big);
        assertTrue(toast(R.string.download_failed));
        bridge.shareFile("a.png", "image/png", big, "");
        assertTrue(toast(R.string.share_failed));
        // A single base64 character cannot decode to a byte.
        bridge.saveFile("b.txt", "text/plain", "data:text/plain;base64,A");
        assertTrue(toast(R.string.download_failed));
        // None of the three failures inserted anything into MediaStore.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void serverInfoReportsDeviceServer() throws Exception {
        assertEquals("{\"servidor\":false}", bridge.serverInfo());
        activity.getSharedPreferences("servidor", 0).edit().putBoolean("ligado", true).apply();
        ServerService.running = true;
        ServerService.interfaceName = "lo";
        assertEquals("{\"servidor\":true,\"rodando\":true,\"ip\":\"127.0.0.1\"}", bridge.serverInfo());
        ServerService.interfaceName = "nenhuma0";
        assertEquals("{\"servidor\":true,\"rodando\":true,\"ip\":null}", bridge.serverInfo());
    }

    @Test
    public void setThemeDarkOnNextStart() {
        assertTrue(isLight(activity));
        bridge.setTheme(true);
        // The current activity stays light; a newly created one uses the dark theme.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).create();
        assertFalse(isLight(next.get()));
        next.destroy();
    }

    private static boolean isLight(MainActivity activity) {
        TypedValue light = new TypedValue();
        // Counts as light only when the attribute resolves and its data is nonzero.
        return activity.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true) && light.data != 0;
    }

    @Test
    public void speakStartsEngineThenQueues() {
        // The first speak creates the engine, but nothing is spoken until onInit reports success;
        // then the waiting text is spoken first.
        bridge.speak("Olá");
        ShadowTextToSpeech tts = shadowOf(activity.textToSpeech);
        assertTrue(tts.getSpokenTextList().isEmpty());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        bridge.speak("Tudo bem");
        // Text over 200 characters is dropped.
        bridge.speak("x".repeat(201));
        assertEquals(Arrays.asList("Olá", "Tudo bem"), tts.getSpokenTextList());
        assertEquals(new Locale("pt", "BR"), tts.getCurrentLanguage());
        assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
    }

    @Test
    public void backgroundPollEveryTwoSecondsWhilePaused() {
        AppHost.RecordingWebView.scripts.clear();
        host.controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(script("__telranoBgPoll"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4200));
        // Paused for 1,900 + 4,200 = 6,100 ms, the app polls at 2,000, 4,000 and 6,000 ms, which
        // is three polls.
        assertEquals(3, AppHost.RecordingWebView.scripts.stream().filter(s -> s.contains("__telranoBgPoll()")).count());
        host.controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds after resume there is still no new poll.
        assertEquals(3, AppHost.RecordingWebView.scripts.stream().filter(s -> s.contains("__telranoBgPoll()")).count());
    }

    @Test
    public void otherHostGetsNothing() throws Exception {
        Shadow.<ShadowWebView>extract(activity.getWebView()).getWebViewClient().onPageStarted(activity.getWebView(), "https://127.0.7.9/", null);
        int requests = server.log.size();
        bridge.http(1, "GET", "/api/eco", "{}", null);
        bridge.setTheme(true);
        bridge.speak("Olá");
        bridge.stopServer();
        bridge.exitApp();
        host.controller.pause();
        bridge.notifyCall("Mesa");
        assertEquals("{}", bridge.serverInfo());
        bridge.saveFile("a.txt", "text/plain", "data:,QQ==");
        assertTrue(toast(R.string.download_failed));
        bridge.shareFile("a.png", "image/png", PNG, "");
        assertTrue(toast(R.string.share_failed));
        // Waiting for an empty task on the API client's executor gives any queued request its turn
        // before the server log is counted.
        activity.getApiClient().executor.submit(() -> { }).get();
        host.step();
        assertEquals(requests, server.log.size());
        assertNull(script("__telranoHttpDone"));
        assertFalse(activity.getSharedPreferences("telrano", 0).getBoolean("dark", false));
        assertNull(activity.textToSpeech);
        assertTrue(activity.getSharedPreferences("telrano", 0).contains("lastUrl"));
        assertFalse(activity.isFinishing());
        assertEquals(0, calls().size());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }
}
