package com.telrano.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
 * start.prefs (values already saved in the app's "telrano" preferences: "key=value,...", e.g. "org=demo").
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class StartApp {
    private final Map<String, String> shown = new LinkedHashMap<>();
    private final List<AutoCloseable> standIns = new ArrayList<>();

    @Test
    public void start() throws Exception {
        String wifi = System.getProperty("start.wifi");
        if (wifi != null) {
            AppHost.wifi(wifi);
        }
        startStandIns();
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
        java.util.ArrayDeque<String> calls = new java.util.ArrayDeque<>();
        if (!System.getProperty("start.calls", "").isEmpty()) {
            calls.addAll(java.util.Arrays.asList(System.getProperty("start.calls").split(";")));
        }
        long nextCall = 0;
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 60);
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            host.step();
            show("loading", visible(activity, R.id.loading) ? text(activity, R.id.loading_text) + " | " + text(activity, R.id.loading_step) : null);
            show("error", visible(activity, R.id.error) ? text(activity, R.id.error_message) : null);
            StringBuilder buttons = new StringBuilder();
            for (int id : new int[] {R.id.manual_connect, R.id.retry, R.id.server_mode, R.id.forget_server}) {
                if (visible(activity, id)) {
                    buttons.append(((TextView) activity.findViewById(id)).getText()).append(' ');
                }
            }
            show("buttons", visible(activity, R.id.error) ? buttons.toString().trim() : null);
            show("webview", activity.getWebView().getVisibility() == View.VISIBLE ? "visible" : "hidden");
            ShadowWebView web = (ShadowWebView) Shadow.extract(activity.getWebView());
            show("page", web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().baseUrl : web.getLastLoadedUrl());
            synchronized (AppHost.RecordingWebView.scripts) {
                for (; scripts < AppHost.RecordingWebView.scripts.size(); scripts++) {
                    System.out.println("[script] " + AppHost.RecordingWebView.scripts.get(scripts).trim().replaceAll("\\s+", " "));
                }
            }
            for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            show("dialog", dialog != null && dialog.isShowing() ? describe(dialog) : null);
            StringBuilder notes = new StringBuilder();
            for (Notification n : Shadow.<org.robolectric.shadows.ShadowNotificationManager>extract(
                    activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
                notes.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append("; ");
            }
            show("notifications", notes.toString());
            if (dialog instanceof AlertDialog && dialog.isShowing() && Boolean.getBoolean("start.yes")) {
                System.out.println("[tap] " + ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText());
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else if (!typed && System.getProperty("start.ip") != null && visible(activity, R.id.error)) {
                typed = true;
                dialogDismiss(dialog);
                System.out.println("[type] " + System.getProperty("start.ip"));
                activity.manualIp.setText(System.getProperty("start.ip"));
                activity.findViewById(R.id.manual_connect).performClick();
            }
            if (!calls.isEmpty() && activity.getWebView().getVisibility() == View.VISIBLE && System.currentTimeMillis() > nextCall) {
                nextCall = System.currentTimeMillis() + 1000;
                call(activity, calls.poll());
            }
            Thread.sleep(50);
        }
        host.finish();
        for (AutoCloseable standIn : standIns) {
            standIn.close();
        }
    }

    private void startStandIns() throws Exception {
        String org = System.getProperty("start.org", "demo");
        if (System.getProperty("start.server") != null) {
            StandInServer server = StandInServer.start(System.getProperty("start.server"), 443, org);
            standIns.add(server::stop);
        }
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

    /** Calls the page bridge as page script would: "name arg|arg". */
    private static void call(MainActivity activity, String call) throws Exception {
        String name = call.split(" ", 2)[0];
        String[] args = call.contains(" ") ? call.split(" ", 2)[1].split("\\|", -1) : new String[0];
        Object bridge = Shadow.<ShadowWebView>extract(activity.getWebView()).getJavascriptInterface("TelranoAndroid");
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

    private void show(String what, String value) {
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
        return title + " — " + message;
    }

    private static boolean visible(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
