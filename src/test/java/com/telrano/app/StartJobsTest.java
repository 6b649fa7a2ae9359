package com.telrano.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;

import app.core.ActionTask;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    @Test
    public void newerVersionShowsUpdateDialogWhoseButtonOpensDownloadPage() throws Exception {
        StandInServer cloud = cloud("1.0.1");
        AppHost host = AppHost.launch();
        try {
            // Waits up to 15 s for the startup check to show a dialog offering 1.0.1 over the
            // installed 1.0.0.
            assertTrue(host.waitFor(() -> updateDialog(host, "1.0.1") != null, 15000));
            ((AlertDialog) updateDialog(host, "1.0.1")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.step();
            Intent next;
            // Other activities may have been started first, so queued intents are discarded until
            // the ACTION_VIEW one appears.
            while (!Intent.ACTION_VIEW.equals((next = shadowOf(host.activity).getNextStartedActivity()).getAction())) { }
            assertEquals("https://downloads.example/app/garcom", next.getDataString());
        } finally {
            host.finish();
            cloud.stop();
        }
    }

    @Test
    public void updateCheckComparesVersionsPartByPart() throws Exception {
        StandInServer cloud = cloud("1.0.0");
        AppHost host = AppHost.launch();
        try {
            for (String newer : Arrays.asList("1.0.0.1", "1.1", "1.x.1", "2")) {
                assertNotNull(newer, check(host, cloud, newer));
            }
            for (String same : Arrays.asList("1.0.0", "1", "1.0.x", "0.9.10", "1.0.0.0")) {
                assertNull(same, check(host, cloud, same));
            }
        } finally {
            host.finish();
            cloud.stop();
        }
    }

    @Test
    public void alertServiceHoldsLocksInForegroundUntilActivityEnds() {
        AppHost host = AppHost.launch();
        // The host tracks running services by class name, so its entry gives the live AlertService
        // instance.
        AlertService service = (AlertService) host.services.get(AlertService.class.getName()).get();
        assertEquals("servico", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertTrue(service.wakeLock.isHeld() && service.wifiLock.isHeld());
        // The activity is driven through its full teardown, and step lets the service react before
        // its map entry and locks are checked.
        host.controller.pause().stop().destroy();
        host.step();
        assertFalse(host.services.containsKey(AlertService.class.getName()));
        assertFalse(service.wakeLock.isHeld() || service.wifiLock.isHeld());
        host.finish();
    }

    @Test
    public void notificationPermissionAskedAndResumeClearsAlertsButNotService() {
        AppHost host = AppHost.launch();
        try {
            assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
            NotificationManager manager = host.activity.getSystemService(NotificationManager.class);
            // Posts an unrelated notification on the "chamados" channel, using the counter's
            // current value as its id and then advancing it.
            manager.notify(AlertService.serviceId++, new Notification.Builder(host.activity, "chamados").build());
            // Resuming should cancel that notification but keep the foreground notification on the
            // "servico" channel, leaving exactly one.
            host.controller.pause().resume();
            assertEquals(1, manager.getActiveNotifications().length);
            assertEquals("servico", manager.getActiveNotifications()[0].getNotification().getChannelId());
        } finally {
            host.finish();
        }
    }

    @Test
    public void batteryExemptionAskedOncePerInstall() {
        ShadowPowerManager power = shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class));
        // If the exemption is already granted, no prompt is expected. Without it, one prompt is
        // expected, and the "batteryAsked" flag then stops a third launch from asking again.
        power.setIgnoringBatteryOptimizations("com.telrano.app", true);
        assertEquals(0, batteryPrompts());
        power.setIgnoringBatteryOptimizations("com.telrano.app", false);
        assertEquals(1, batteryPrompts());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("telrano", 0).getBoolean("batteryAsked", false));
        assertEquals(0, batteryPrompts());
    }

    /**
     * Launches and finishes a host, then drains every queued started activity and counts only the
     * exemption requests, each of which must target this package.
     */
    private static int batteryPrompts() {
        AppHost host = AppHost.launch();
        host.finish();
        int prompts = 0;
        for (Intent next; (next = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
            if ("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS".equals(next.getAction())) {
                assertEquals("package:com.telrano.app", next.getDataString());
                prompts++;
            }
        }
        return prompts;
    }

    /**
     * Sets the version the server reports, runs ActionTask 0 directly on the activity and steps
     * the host so its result can show, then returns the matching dialog or null.
     */
    private static Dialog check(AppHost host, StandInServer cloud, String version) {
        cloud.androidVersion = version;
        new ActionTask(0, host.activity).run();
        host.step();
        return updateDialog(host, version);
    }

    private static Dialog updateDialog(AppHost host, String version) {
        // Builds the same message the app formats, with the offered version and the installed
        // 1.0.0, so only a dialog for that exact offer matches.
        String message = host.activity.getString(R.string.update_message, version, "1.0.0");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing message into "null", so dialogs without a message
            // never match.
            if (message.equals(String.valueOf(Shadow.<ShadowAlertDialog>extract(dialog).getMessage()))) {
                return dialog;
            }
        }
        return null;
    }

    private static StandInServer cloud(String version) throws InterruptedException {
        // An earlier test's server may still hold the port, so binding is retried every 500 ms for
        // up to 60 s. Any other error, or running past the deadline, is rethrown.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(500)) {
            try {
                return StandInServer.startCloud("127.0.0.2", 443, Map.of(), version);
            } catch (IllegalStateException e) {
                if (!String.valueOf(e.getMessage()).contains("Address already in use") || System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }
}
