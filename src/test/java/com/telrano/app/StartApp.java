package com.telrano.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.StandInServer;

/**
 * The start command (see README): launches the app in its host and prints what its screen shows
 * as it changes. Settings (-D): start.seconds, start.wifi (the device's Wi-Fi address), start.server
 * (bind address of a stand-in server on port 443), start.org, start.cloud (org=ip, the cloud's
 * answer), start.mdns (the address the mDNS stand-in answers), start.version (the updates
 * endpoint's version), start.ip (typed into manual_ip and connected when the error screen shows),
 * start.yes (taps a dialog's yes), start.calls (bridge calls made as the page makes them once the
 * page shows, one a second: "name arg|arg;name ...", e.g. "speak Olá;http 1|GET|/api/eco|{}|null"),
 * start.voicepeer (a name: a second voice client on start.server that sends a tone every 2 s and prints
 * what it receives; the device's microphone, granted, hears a tone; what the device plays is printed),
 * start.printer (address of a bonded Bluetooth printer; what reaches its socket is printed at the end),
 * start.web (WebView callbacks made as the WebView makes them once the page has shown, one each 1.5 s
 * while nothing is loading, see web()),
 * start.prefs (values already saved in the app's "telrano" preferences: "key=value,...", e.g. "org=demo").
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.RecordingWebView.class, AppHost.RecordingAudioTrack.class, AppHost.FileChooserResult.class})
public class StartApp {
    // Last text printed for each watched part; show uses it to skip repeats.
    private final Map<String, String> shown = new LinkedHashMap<>();
    private final List<AutoCloseable> standIns = new ArrayList<>();

    @Test
    public void start() throws Exception {
        String wifi = System.getProperty("start.wifi");
        if (wifi != null) {
            AppHost.wifi(wifi);
        }
        startStandIns();
        java.io.ByteArrayOutputStream printed = printer(System.getProperty("start.printer"));
        // Each entry splits at its first "=", so a value may hold "=". Entries without "=", such
        // as the single empty one when unset, are skipped.
        for (String pref : System.getProperty("start.prefs", "").split(",")) {
            if (pref.contains("=")) {
                org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("telrano", 0).edit()
                        .putString(pref.split("=", 2)[0], pref.split("=", 2)[1]).commit();
            }
        }
        AppHost host = AppHost.launch();
        MainActivity activity = host.activity;
        boolean typed = false;
        int toasts = 0;
        int scripts = 0;
        int logs = 0;
        Process serverProcess = null;
        java.util.ArrayDeque<String> calls = new java.util.ArrayDeque<>();
        // An empty or unset property leaves no calls.
        if (!System.getProperty("start.calls", "").isEmpty()) {
            calls.addAll(java.util.Arrays.asList(System.getProperty("start.calls").split(";")));
        }
        long nextCall = 0;
        // Splitting an empty property gives one empty entry, which the next line removes.
        java.util.ArrayDeque<String> webCalls = new java.util.ArrayDeque<>(java.util.Arrays.asList(System.getProperty("start.web", "").split(";")));
        webCalls.remove("");
        long nextWeb = 0;
        boolean pageShown = false;
        // Runs for 60 s unless start.seconds says otherwise.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 60);
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            host.step();
            // Text and step joined by " | " while loading shows; "-" once hidden.
            show("loading", visible(activity, R.id.loading) ? text(activity, R.id.loading_text) + " | " + text(activity, R.id.loading_step) : null);
            show("error", visible(activity, R.id.error) ? text(activity, R.id.error_message) : null);
            StringBuilder buttons = new StringBuilder();
            for (int id : new int[] {R.id.manual_connect, R.id.retry, R.id.server_mode, R.id.forget_server}) {
                if (visible(activity, id)) {
                    buttons.append(((TextView) activity.findViewById(id)).getText()).append(' ');
                }
            }
            // Lists the buttons only while the error screen shows.
            show("buttons", visible(activity, R.id.error) ? buttons.toString().trim() : null);
            show("webview", activity.getWebView().getVisibility() == View.VISIBLE ? "visible" : "hidden");
            ShadowWebView web = (ShadowWebView) Shadow.extract(activity.getWebView());
            // Prefers the base URL of loadDataWithBaseURL and falls back to the last loadUrl.
            show("page", web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().baseUrl : web.getLastLoadedUrl());
            // The scripts list is read under its lock, and the index moves past each line printed.
            synchronized (AppHost.RecordingWebView.scripts) {
                for (; scripts < AppHost.RecordingWebView.scripts.size(); scripts++) {
                    System.out.println("[script] " + AppHost.RecordingWebView.scripts.get(scripts).trim().replaceAll("\\s+", " "));
                }
            }
            synchronized (ServerService.monitor) {
                for (; logs < ServerService.monitor.size(); logs++) {
                    System.out.println("[monitor] " + ServerService.monitor.get(logs));
                }
            }
            // Keeps the last process seen, so its exit is still reported after the service is
            // gone.
            org.robolectric.android.controller.ServiceController<?> server = host.services.get(ServerService.class.getName());
            if (server != null && ((ServerService) server.get()).bridgeProcess != null) {
                serverProcess = ((ServerService) server.get()).bridgeProcess;
            }
            // exitValue is read only once the process is no longer alive.
            show("server", serverProcess == null ? null : "pid " + serverProcess.pid() + (serverProcess.isAlive() ? " running" : " ended, exit " + serverProcess.exitValue()));
            for (android.content.Intent next; (next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("[activity] " + next.getAction() + " " + next.getDataString());
            }
            for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            }
            // Takes the last showing dialog in shown order, else the latest one.
            Dialog dialog = ShadowDialog.getLatestDialog();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                dialog = d.isShowing() ? d : dialog;
            }
            show("dialog", dialog != null && dialog.isShowing() ? describe(dialog) : null);
            StringBuilder notes = new StringBuilder();
            // Notification titles joined by "; ", printed when the set changes.
            for (Notification n : Shadow.<org.robolectric.shadows.ShadowNotificationManager>extract(
                    activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
                notes.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append("; ");
            }
            show("notifications", notes.toString());
            // start.yes taps the positive button on every pass while an alert shows, which takes
            // priority over typing the address.
            if (dialog instanceof AlertDialog && dialog.isShowing() && Boolean.getBoolean("start.yes")) {
                System.out.println("[tap] " + ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText());
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else if (!typed && System.getProperty("start.ip") != null && visible(activity, R.id.error)) {
                // Typed only once, after any open dialog is dismissed.
                typed = true;
                dialogDismiss(dialog);
                System.out.println("[type] " + System.getProperty("start.ip"));
                activity.manualIp.setText(System.getProperty("start.ip"));
                activity.findViewById(R.id.manual_connect).performClick();
            }
            // Bridge calls start once the WebView shows and run one per second.
            if (!calls.isEmpty() && activity.getWebView().getVisibility() == View.VISIBLE && System.currentTimeMillis() > nextCall) {
                nextCall = System.currentTimeMillis() + 1000;
                call(activity, calls.poll());
            }
            show("loadUrl", Shadow.<ShadowWebView>extract(activity.getWebView()).getLastLoadedUrl());
            // Stays true once the page has shown. WebView callbacks then run every 1.5 s, but only
            // while loading is hidden.
            pageShown |= activity.getWebView().getVisibility() == View.VISIBLE;
            if (!webCalls.isEmpty() && pageShown && !visible(activity, R.id.loading) && System.currentTimeMillis() > nextWeb) {
                nextWeb = System.currentTimeMillis() + 1500;
                web(host, webCalls.poll());
            }
            Thread.sleep(50);
        }
        // The process is reported after finish to show whether finishing ended it.
        host.finish();
        if (serverProcess != null) {
            System.out.println("[server] after finish: pid " + serverProcess.pid() + (serverProcess.isAlive() ? " running" : " ended"));
        }
        for (AutoCloseable standIn : standIns) {
            standIn.close();
        }
        if (printed != null) {
            System.out.println("[printer] " + System.getProperty("start.printer") + " received " + printed.size() + " bytes: " + printed.toString("UTF-8"));
        }
    }

    /** A bonded shadow Bluetooth printer at the address; its socket's output is recorded. */
    private static java.io.ByteArrayOutputStream printer(String address) throws Exception {
        // With no address, no printer is set up and nothing is printed at the end.
        if (address == null) {
            return null;
        }
        android.bluetooth.BluetoothAdapter adapter = org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.bluetooth.BluetoothManager.class).getAdapter();
        android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(address);
        Shadow.<org.robolectric.shadows.ShadowBluetoothDevice>extract(device).setName("Impressora de teste");
        Shadow.<org.robolectric.shadows.ShadowBluetoothAdapter>extract(adapter).setEnabled(true);
        Shadow.<org.robolectric.shadows.ShadowBluetoothAdapter>extract(adapter).setBondedDevices(java.util.Collections.singleton(device));
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        // The bridge's later socket for this device writes here. The override never touches the
        // pipe, so it needs no reader.
        Shadow.<org.robolectric.shadows.ShadowBluetoothSocket>extract(device.createRfcommSocketToServiceRecord(app.core.PrinterBridge.serialPortUuid))
                .setOutputStream(new java.io.PipedOutputStream() {
                    @Override
                    public void write(byte[] data, int offset, int length) {
                        printed.write(data, offset, length);
                    }
                });
        return printed;
    }

    private void startStandIns() throws Exception {
        String org = System.getProperty("start.org", "demo");
        if (System.getProperty("start.server") != null) {
            // The server uses start.org, or demo by default. The voice peer joins it with its
            // token.
            StandInServer server = StandInServer.start(System.getProperty("start.server"), 443, org);
            standIns.add(server::stop);
            if (System.getProperty("start.voicepeer") != null) {
                startVoicePeer(server);
            }
        }
        // The cloud also starts when only start.version is given, with version 1.0.0 by default.
        if (System.getProperty("start.cloud") != null || System.getProperty("start.version") != null) {
            Map<String, String> orgs = new LinkedHashMap<>();
            String cloud = System.getProperty("start.cloud");
            if (cloud != null) {
                orgs.put(cloud.split("=")[0], cloud.split("=")[1]);
            }
            StandInServer server = StandInServer.startCloud("127.0.0.2", 443, orgs, System.getProperty("start.version", "1.0.0"));
            standIns.add(server::stop);
        }
        if (System.getProperty("start.mdns") != null) {
            standIns.add(StandInServer.startMdns("127.0.0.1", 5353, System.getProperty("start.mdns")));
        }
    }

    private void startVoicePeer(StandInServer server) throws Exception {
        StandInServer.VoiceTestClient peer = StandInServer.voiceClientConnect(System.getProperty("start.server"), 443,
                server.token, System.getProperty("start.voicepeer"));
        standIns.add(peer);
        // Microphone permission is granted so the app may record.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // Each read sleeps size / 16 ms, pacing 16000 samples a second; a 1600-sample read sleeps
        // 100 ms. It then fills a 300 Hz sine at amplitude 3000, continuing from counter n.
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            private long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    // An interrupted read gives zero samples.
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (3000 * Math.sin(2 * Math.PI * 300 * n++ / 16000));
                }
                return size;
            }
        });
        // 16000 bytes hold 8000 16-bit samples, low byte first, of 440 Hz at 16000 samples a
        // second.
        byte[] tone = new byte[16000];
        for (int i = 0; i < tone.length / 2; i++) {
            short v = (short) (2000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            tone[2 * i] = (byte) v;
            tone[2 * i + 1] = (byte) (v >> 8);
        }
        System.out.println("[voicepeer] " + System.getProperty("start.voicepeer") + " sends 8000 samples (440 Hz) every 2 s");
        // Sends the tone, waits 2 s, then counts the audio received and prints anything else. It
        // also reports new samples the device played and their peak.
        Thread thread = new Thread(() -> {
            int played = 0;
            try {
                while (true) {
                    peer.sendAudio(tone);
                    Thread.sleep(2000);
                    int samples = 0;
                    for (Object o; (o = peer.received.poll()) != null; ) {
                        if (o instanceof byte[]) {
                            // A byte array counts (length − 1 − its first byte) / 2 samples. For
                            // example, 325 bytes starting with 4 count 160.
                            samples += (((byte[]) o).length - 1 - ((byte[]) o)[0]) / 2;
                        } else {
                            System.out.println("[voicepeer] " + o);
                        }
                    }
                    if (samples > 0) {
                        System.out.println("[voicepeer] received " + samples + " samples of the device's speech");
                    }
                    // Read under the lock shared with the recording AudioTrack shadow; played
                    // marks how far the last report reached.
                    synchronized (AppHost.RecordingAudioTrack.played) {
                        List<Short> all = AppHost.RecordingAudioTrack.played;
                        if (all.size() > played) {
                            int peak = all.subList(played, all.size()).stream().mapToInt(Math::abs).max().getAsInt();
                            System.out.println("[sound] device played " + (all.size() - played) + " samples, peak " + peak);
                            played = all.size();
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("[voicepeer] " + e);
            }
        }, "voicepeer");
        // A daemon thread, so it never keeps the run alive; any exception ends it with a printed
        // line.
        thread.setDaemon(true);
        thread.start();
    }

    /** Calls the page bridge as page script would: "name arg|arg". */
    private static void call(MainActivity activity, String call) throws Exception {
        // "http 1|GET|/api/eco|{}|null" gives the name http and five arguments. The -1 limit keeps
        // empty trailing arguments.
        String name = call.split(" ", 2)[0];
        String[] args = call.contains(" ") ? call.split(" ", 2)[1].split("\\|", -1) : new String[0];
        Object bridge = Shadow.<ShadowWebView>extract(activity.getWebView()).getJavascriptInterface("TelranoAndroid");
        // Every public method with that name and argument count is invoked. "null" becomes null,
        // int and boolean arguments are parsed, and the rest stay strings.
        for (java.lang.reflect.Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    values[i] = args[i].equals("null") ? null : type == int.class ? Integer.valueOf(args[i])
                            : type == boolean.class ? Boolean.valueOf(args[i]) : args[i];
                }
                System.out.println("[call] " + call + " -> " + method.invoke(bridge, values));
            }
        }
    }

    /**
     * A WebView callback as the WebView makes it: "get path" (a GET of the page), "link url", "download url",
     * "ssl trusted|ca" (TLS error with the server's or the CA's certificate), "loaderror", "httperror code",
     * "files" (chooser, answered with content://files/1), "geo origin" (the user allows), "back", "click view-id",
     * "yes" (the dialog's positive button).
     */
    private static void web(AppHost host, String call) throws Exception {
        MainActivity activity = host.activity;
        WebView view = activity.getWebView();
        ShadowWebView web = Shadow.extract(view);
        // The name and argument split at the first space.
        String name = call.split(" ", 2)[0], arg = call.contains(" ") ? call.split(" ", 2)[1] : "";
        String server = "https://" + activity.currentUrl + "/";
        System.out.println("[web] " + call);
        switch (name) {
            case "get" -> {
                // A null response means the WebView loads the resource itself.
                WebResourceResponse r = web.getWebViewClient().shouldInterceptRequest(view, AppHost.request(server + arg, "GET", false));
                System.out.println("[web] -> " + (r == null ? "not intercepted: left to the WebView" : r.getStatusCode() + " " + r.getReasonPhrase() + " "
                        + r.getMimeType() + " charset " + r.getEncoding() + " | " + new String(r.getData().readAllBytes(), "UTF-8").trim()));
            }
            case "link" -> {
                boolean outside = web.getWebViewClient().shouldOverrideUrlLoading(view, AppHost.request(arg, "GET", true));
                System.out.println("[web] -> " + (outside ? "opened outside the app" : "the WebView navigates to it"));
                if (!outside) {
                    // Pushed to the shadow history so a later "back" can return.
                    web.pushEntryToHistory(arg);
                }
            }
            case "download" -> web.getDownloadListener().onDownloadStart(arg, "", "attachment", "", 0);
            case "ssl" -> {
                // The app's CA certificate by default. "trusted" fetches the server's own
                // certificate over TLS from currentUrl:443.
                java.security.cert.X509Certificate cert = activity.getCaCertificate();
                if (arg.equals("trusted")) {
                    try (javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) javax.net.ssl.SSLSocketFactory.getDefault().createSocket(activity.currentUrl, 443)) {
                        cert = (java.security.cert.X509Certificate) s.getSession().getPeerCertificates()[0];
                    }
                }
                System.out.println("[web] -> " + cert.getSubjectX500Principal() + ": " + AppHost.sslError(view, cert, server));
            }
            case "loaderror" -> {
                // Prints whether the connect deadline is still ahead before reporting a refused
                // connection.
                System.out.println("[web] -> connect deadline " + (android.os.SystemClock.uptimeMillis() < activity.connectDeadline ? "ahead" : "passed"));
                web.getWebViewClient().onReceivedError(view, AppHost.request(server, "GET", true), AppHost.loadError("net::ERR_CONNECTION_REFUSED"));
            }
            // The error response is built by intercepting tipo?c=<code>.
            case "httperror" -> web.getWebViewClient().onReceivedHttpError(view, AppHost.request(server, "GET", true),
                    web.getWebViewClient().shouldInterceptRequest(view, AppHost.request(server + "tipo?c=" + arg, "GET", false)));
            case "files" -> {
                web.getWebChromeClient().onShowFileChooser(view, uris -> System.out.println("[web] -> page gets " + java.util.Arrays.toString(uris)), AppHost.fileChooser());
                org.robolectric.shadows.ShadowActivity.IntentForResult asked = Shadows.shadowOf(activity).getNextStartedActivityForResult();
                System.out.println("[web] -> chooser " + asked.intent.getAction() + " with request code " + asked.requestCode);
                Shadows.shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
            }
            case "geo" -> {
                host.answerPermissions(0);
                web.getWebChromeClient().onGeolocationPermissionsShowPrompt(arg, (origin, allow, retain) -> System.out.println("[web] -> " + origin + " allowed " + allow));
                // A permission answer is given only when the prompt left a request pending.
                if (activity.pendingGeoRequest != null) {
                    System.out.println("[web] -> asks for location, request code " + Shadows.shadowOf(activity).getLastRequestedPermission().requestCode + "; the user allows");
                    host.answerPermissions(0, 0);
                }
            }
            case "back" -> {
                // Whether history existed before going back decides what is printed.
                boolean history = view.canGoBack();
                host.back();
                System.out.println("[web] -> " + (history ? "back in web history to " + view.getUrl() : "finishing: " + activity.isFinishing()));
            }
            // The view is looked up by its resource name.
            case "click" -> activity.findViewById(activity.getResources().getIdentifier(arg, "id", activity.getPackageName())).performClick();
            case "yes" -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            default -> System.out.println("[web] unknown: " + call);
        }
        // Drains activities the callback started.
        for (Intent started; (started = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("[started] " + started.getAction() + " " + started.getDataString());
        }
    }

    private void show(String what, String value) {
        // Null prints as "-". Only a change from the previous value for the key prints, and a
        // key's first value always prints.
        String text = value == null ? "-" : value;
        if (!text.equals(shown.put(what, text))) {
            System.out.println("[" + what + "] " + text);
        }
    }

    private static void dialogDismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static String describe(Dialog dialog) {
        Object title = Shadow.<org.robolectric.shadows.ShadowAlertDialog>extract(dialog).getTitle();
        Object message = Shadow.<org.robolectric.shadows.ShadowAlertDialog>extract(dialog).getMessage();
        // Shown as "title — message".
        return title + " — " + message;
    }

    private static boolean visible(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
