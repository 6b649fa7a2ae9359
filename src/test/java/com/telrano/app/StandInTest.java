package com.telrano.app;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;

import stubs.StandInServer;

/** What ConnectTest and SearchTest share: the app's host and the stand-ins a test starts. */
abstract class StandInTest {
    /**
     * Closed in start order by tearDown.
     */
    final List<AutoCloseable> standIns = new ArrayList<>();
    AppHost host;

    @After
    public void tearDown() throws Exception {
        // Null when a run never launched the app.
        if (host != null) {
            host.finish();
        }
        for (AutoCloseable standIn : standIns) {
            standIn.close();
        }
    }

    StandInServer server(String bind, String org) throws Exception {
        // Each server listens on port 443 of its bind address.
        StandInServer server = bound(() -> StandInServer.start(bind, 443, org));
        standIns.add(server::stop);
        return server;
    }

    void cloud(Map<String, String> orgs) throws Exception {
        StandInServer cloud = bound(() -> StandInServer.startCloud("127.0.0.2", 443, orgs, "0"));
        standIns.add(cloud::stop);
    }

    AutoCloseable mdns(String answer) throws Exception {
        AutoCloseable mdns = bound(() -> StandInServer.startMdns("127.0.0.1", 5353, answer));
        standIns.add(mdns);
        return mdns;
    }

    /** Starts a stand-in, waiting while another run holds a shared address. */
    static <T> T bound(Callable<T> start) throws Exception {
        // Retries every 500 ms for up to 60 s. Any failure whose text lacks "in use", or one after
        // the deadline, is rethrown.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(500)) {
            try {
                return start.call();
            } catch (Exception e) {
                if (!String.valueOf(e).contains("in use") || System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** The search has ended: the page shows, or the error screen. */
    boolean searchEnded() {
        // The loading view is hidden and either the WebView or the error view shows.
        return !visible(R.id.loading) && (visible(R.id.web_view) || visible(R.id.error));
    }

    boolean visible(int id) {
        return host.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }
}
