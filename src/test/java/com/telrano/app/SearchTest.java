/*
 * Runs the app's server search end to end against StandInServer instances: servers on port 443, a
 * cloud registry and an mDNS responder on loopback addresses. The device's Wi-Fi address is set
 * through AppHost.wifi. search() relaunches the app and polls until the search ends, collecting
 * each loading step seen, then returns the page's base URL or the error text. The cases check
 * which source wins and, when none does, the report and the offer that follow.
 */
package com.telrano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends StandInTest {
    /**
     * Loading-step texts in first-seen order; cleared on each search.
     */
    private final Set<String> steps = new LinkedHashSet<>();

    @Test
    public void findsServerAtHostThree() throws Exception {
        // The server at .3 of the Wi-Fi subnet is found, and the process is bound to the Wi-Fi
        // network.
        Network wifi = AppHost.wifi("127.0.5.20");
        server("127.0.5.3", "demo");
        assertEquals("https://127.0.5.3/", search());
        assertEquals(wifi, host.activity.getSystemService(ConnectivityManager.class).getBoundNetworkForProcess());
    }

    @Test
    public void hubNameMdnsCloudAndScanCanWin() throws Exception {
        AppHost.wifi("127.0.4.3");
        StandInServer hub = server("127.0.0.3", "demo");
        assertEquals("https://telrano.local/", search());
        hub.stop();
        server("127.0.0.3", "other");
        server("127.0.4.9", "demo");
        // The handle is kept so this responder can be closed before another takes port 5353.
        AutoCloseable mdns = mdns("127.0.4.9");
        assertEquals("https://127.0.4.9/", search());
        mdns.close();
        mdns("127.0.0.3");
        server("127.0.4.11", "demo");
        cloud(Map.of("demo", "127.0.4.11"));
        assertEquals("https://127.0.4.11/", search());
        AppHost.wifi("127.0.5.20");
        server("127.0.5.150", "demo");
        assertEquals("https://127.0.5.150/", search());
    }

    /**
     * Every source misses: the cloud lists nothing, mDNS and the name point at another org, and
     * .40 holds a demo server.
     */
    @Test
    public void notFoundShowsReportAndServerOffer() throws Exception {
        AppHost.wifi("127.0.5.20");
        // A saved org and server key make the demo server at .40 count as another server, because
        // its key differs from the saved one.
        RuntimeEnvironment.getApplication().getSharedPreferences("telrano", 0).edit()
                .putString("org", "demo").putString("servidorChave", "00").commit();
        cloud(Map.of());
        server("127.0.0.3", "other");
        mdns("127.0.0.3");
        server("127.0.5.40", "demo");
        String shown = search();
        // The expected order is .3, the named address, the upper range 101-254, the cloud, the
        // lower range 1-100, then .40.
        String report = String.join("\n", "• 127.0.5.3: sem resposta", "• server.example (127.0.0.3): sem resposta",
                "• 127.0.5.101-254: nenhum servidor", "• Nuvem: nenhum endereço registrado",
                "• 127.0.5.1-100: nenhum servidor", "• 127.0.5.40: outro servidor (chave diferente da salva)");
        assertEquals(host.activity.getString(R.string.error_not_found, report), shown);
        assertTrue(steps.contains("Testando 127.0.5.3…"));
        // The last step seen is the lower-range scan, with progress in parentheses.
        assertTrue(text(R.id.loading_step).startsWith("Procurando em 127.0.5.1-100 ("));
        // After the error, a dialog offers server mode.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.activity.getString(R.string.server_offer_title), Shadow.<ShadowAlertDialog>extract(dialog).getTitle());
    }

    /** Starts the app anew and runs its search; gives the page shown, or the error text. */
    private String search() {
        // The previous host is finished so each search starts from a fresh launch.
        if (host != null) {
            host.finish();
        }
        steps.clear();
        host = AppHost.launch();
        // Each poll records the step on screen at that moment, for up to 30 s.
        host.waitFor(() -> {
            steps.add(text(R.id.loading_step));
            return searchEnded();
        }, 30000);
        // The page comes from loadDataWithBaseURL, so its base URL names the chosen server.
        return visible(R.id.web_view) ? Shadow.<ShadowWebView>extract(host.activity.getWebView()).getLastLoadDataWithBaseURL().baseUrl
                : text(R.id.error_message);
    }
}
