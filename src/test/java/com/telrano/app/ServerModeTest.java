/*
 * Covers server mode from both the screen and the system. Choosing it from the error screen turns
 * the server flag on and starts ServerService. The service runs a server process, writes a route
 * file from network callbacks, and drives the loading steps from the files that process writes.
 * Stopping through the page's bridge ends both the service and its process. The service's shared
 * monitor list is read under its lock to check logged lines. BootReceiver starts the service only
 * after boot or a package update, and only while the flag is set.
 */
package com.telrano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.core.JsBridge;
import app.core.ServerControl;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ServerModeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every loading-step text waitSteps has seen, in any order.
     */
    private final Set<String> steps = new HashSet<>();

    @Test
    public void serverModeShowsStandInPageAndStopServerEndsIt() throws Exception {
        AppHost host = AppHost.launch();
        try {
            chooseServerMode(host);
            ShadowWebView web = Shadow.extract(host.activity.getWebView());
            // The waiting-for-network step must appear before the page shows.
            assertTrue(waitSteps(host, () -> host.activity.getWebView().getVisibility() == View.VISIBLE));
            assertEquals("https://127.0.0.1:8443/", web.getLastLoadDataWithBaseURL().baseUrl);
            assertTrue(steps.contains(host.activity.getString(R.string.server_waiting_network)));
            ServerService service = server(host);
            Process process = service.bridgeProcess;
            assertTrue(process.info().command().orElse("").endsWith("java"));
            assertTrue(monitor().contains("[stand-in] telrano org local em https://127.0.0.1:8443/"));
            ((JsBridge) web.getJavascriptInterface("TelranoAndroid")).stopServer();
            // The host drops the service from its map once it stops.
            assertTrue(host.waitFor(() -> !host.services.containsKey(ServerService.class.getName()), 15000));
            assertFalse(process.isAlive());
            assertFalse(ServerControl.isServerOn(host.activity));
        } finally {
            host.finish();
        }
    }

    @Test
    public void workerRestartsBinaryAndRouteFileFollowsNetwork() throws Exception {
        // A script with the library's file name prints one "env" line with four environment
        // values, then exits with code 3, so the service keeps restarting it.
        File bin = new File(tmp.newFolder(), "libacena_servidor.so");
        Files.writeString(bin.toPath(), "#!/bin/sh\necho \"env $TELRANO_DATA|$TELRANO_ENV|$TELRANO_CHIP|$TELRANO_PONTE\"\nexit 3\n");
        bin.setExecutable(true);
        AppHost host = AppHost.launch();
        ServerService service;
        NetworkCallback callback;
        try {
            RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = bin.getParent();
            chooseServerMode(host);
            // More than two pieces means at least two "env" lines, so the script ran twice.
            assertTrue(host.waitFor(() -> monitor().split("\nenv ", -1).length > 2, 20000));
            service = server(host);
            callback = service.networkCallback;
            File data = ServerControl.dataFile(service);
            // The expected values are the data folder, telrano.env in the files folder, the device
            // name and printerInfo, joined by "|".
            assertTrue(monitor().contains("\nenv " + data + "|" + new File(service.getFilesDir(), "telrano.env") + "|"
                    + ServerService.getDeviceName() + "|" + service.printerInfo + "\n"));
            assertTrue(monitor().contains("[android] o servidor saiu (código 3); reiniciando"));
            Network wifi = ShadowNetwork.newInstance(7);
            LinkProperties link = new LinkProperties();
            link.setInterfaceName("wlan0");
            link.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.9.20"), 24));
            link.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("127.0.9.1"), "wlan0"));
            callback.onLinkPropertiesChanged(wifi, link);
            File rota = new File(data, "rota");
            // The route file holds the interface and gateway on one line.
            assertEquals("wlan0 127.0.9.1\n", Files.readString(rota.toPath()));
            assertTrue(waitSteps(host, () -> steps.contains(host.activity.getString(R.string.server_starting))));
            // The code file's surrounding spaces are trimmed before the step shows "4321".
            Files.writeString(new File(data, "codigo").toPath(), " 4321\n");
            assertTrue(waitSteps(host, () -> steps.contains(host.activity.getString(R.string.server_waiting_code, "4321"))));

            // Losing an unrelated network leaves the file. Losing the one that wrote it deletes
            // the file and clears interfaceName.
            callback.onLost(ShadowNetwork.newInstance(8));
            assertTrue(rota.exists());
            callback.onLost(wifi);
            assertFalse(rota.exists());
            assertNull(ServerService.interfaceName);
        } finally {
            host.finish();
        }
        // After finish, all three locks are released and the network callback is unregistered.
        assertFalse(service.wakeLock.isHeld() || service.wifiLock.isHeld() || service.multicastLock.isHeld());
        assertFalse(shadowOf(service.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().contains(callback));
    }

    @Test
    public void bootReceiverStartsServerAfterBootOrUpdateOnlyWhenOn() {
        Application app = RuntimeEnvironment.getApplication();
        // With the "ligado" flag unset, boot starts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        app.getSharedPreferences("servidor", 0).edit().putBoolean("ligado", true).apply();
        // Both boot and package replacement start ServerService once the flag is set.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        // An unrelated action delivered straight to the receiver starts nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void chooseServerMode(AppHost host) {
        // Waits up to 20 s for the search to leave the loading screen.
        assertTrue(host.waitFor(() -> host.activity.findViewById(R.id.loading).getVisibility() != View.VISIBLE, 20000));
        // A saved lastIp lets the check below confirm that server mode clears it.
        host.activity.getSharedPreferences("telrano", 0).edit().putString("lastIp", "127.0.9.3").apply();
        // Drains earlier started activities so the last check sees the battery-optimization
        // request.
        while (shadowOf(host.activity).getNextStartedActivity() != null) { }
        host.activity.findViewById(R.id.server_mode).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the dialog's yes, one host step lets the activity act on it.
        host.step();
        assertTrue(ServerControl.isServerOn(host.activity));
        assertNull(host.activity.getSharedPreferences("telrano", 0).getString("lastIp", null));
        // The activity asks for a permission with request code 4.
        assertEquals(4, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    private boolean waitSteps(AppHost host, java.util.function.BooleanSupplier condition) {
        // Records the step on screen at each poll, for up to 90 s.
        return host.waitFor(() -> {
            steps.add(((TextView) host.activity.findViewById(R.id.loading_step)).getText().toString());
            return condition.getAsBoolean();
        }, 90000);
    }

    private static ServerService server(AppHost host) {
        // host.services maps class names to service controllers.
        return (ServerService) host.services.get(ServerService.class.getName()).get();
    }

    private static String monitor() {
        // Starting with "\n" lets any line, the first included, be matched as "\n" plus its text.
        StringBuilder text = new StringBuilder("\n");
        synchronized (ServerService.monitor) {
            for (String line : ServerService.monitor) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }
}
