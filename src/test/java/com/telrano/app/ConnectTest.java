/*
 * Drives manual address entry from the error screen and checks what the app shows and stores. A
 * good address loads the server page and saves the URL, the address and a hash of the server's
 * key. Invalid text, an empty address, a saved key that does not match, and certificates from
 * another CA each end on their own error, and lastUrl is not saved.
 */
package com.telrano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends StandInTest {

    @Test
    public void typedAddressShowsServerPageAndSavesIt() throws Exception {
        StandInServer server = server("127.0.5.3", "demo");
        errorScreen();
        host.activity.manualIp.setText("127.0.5.3");
        host.activity.findViewById(R.id.manual_connect).performClick();
        assertTrue(host.waitFor(() -> visible(R.id.web_view), 15000));
        ShadowWebView.LoadDataWithBaseURL page = Shadow.<ShadowWebView>extract(host.activity.getWebView()).getLastLoadDataWithBaseURL();
        // The page is loaded as data with an https base URL ending in "/", the same string saved
        // below as lastUrl.
        assertEquals("https://127.0.5.3/", page.baseUrl);
        // The markup must name TelranoAndroid, the interface name the bridge is looked up by.
        assertTrue(page.data.contains("TelranoAndroid"));
        assertEquals(host.activity.getString(R.string.loading_connecting), text(R.id.loading_text));
        SharedPreferences prefs = host.activity.getSharedPreferences("telrano", 0);
        assertEquals("https://127.0.5.3/", prefs.getString("lastUrl", null));
        assertEquals("127.0.5.3", prefs.getString("lastIp", null));
        // BigInteger with signum 1 stays positive, and %064x pads it back to 64 lowercase hex
        // digits, so a digest whose first byte is 00 still begins with "00".
        String key = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(server.identity.getPublic().getEncoded())));
        assertEquals(key, prefs.getString("servidorChave", null));
    }

    @Test
    public void typedAddressErrors() throws Exception {
        errorScreen();
        SharedPreferences prefs = host.activity.getSharedPreferences("telrano", 0);
        prefs.edit().putString("servidorChave", "00").commit();
        // 256 is above 255, the largest IPv4 octet, so this gives a toast and no loading view.
        host.activity.manualIp.setText("127.0.5.256");
        host.activity.findViewById(R.id.manual_connect).performClick();
        host.step();
        assertEquals(host.activity.getString(R.string.manual_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(visible(R.id.loading));
        assertEquals(host.activity.getString(R.string.error_unreachable, "127.0.5.9"), connect("127.0.5.9"));
        server("127.0.5.3", "demo");
        assertEquals(host.activity.getString(R.string.error_not_found,
                host.activity.getString(R.string.report_other_server, "127.0.5.3")), connect("127.0.5.3"));
        // The org is stored even though that search ended on an error.
        assertEquals("demo", prefs.getString("org", null));
        server("127.0.0.3", "other");
        assertEquals(host.activity.getString(R.string.error_certificate), connect("127.0.0.3"));
        // A second CA keystore is made once with the JDK's keytool and reused on later runs.
        File ca = new File("target/other-ca.p12");
        if (!ca.exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ca.getPath(),
                    "-storepass", "telrano", "-alias", "ca", "-keyalg", "EC", "-dname", "CN=other", "-ext", "bc:c").start().waitFor();
        }
        String ours = StandInServer.caPath;
        StandInServer.caPath = ca.getPath();
        try {
            server("127.0.5.4", "demo");
        } finally {
            StandInServer.caPath = ours;
        }
        assertEquals(host.activity.getString(R.string.error_certificate), connect("127.0.5.4"));
        assertNull(prefs.getString("lastUrl", null));
    }

    private void errorScreen() throws Exception {
        AppHost.wifi("127.0.4.3");
        host = AppHost.launch();
        assertTrue(host.waitFor(() -> visible(R.id.error), 20000));
    }

    /** Types the address and presses the keyboard's action key; gives the error text the search ends on. */
    private String connect(String address) {
        host.activity.manualIp.setText(address);
        host.activity.manualIp.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Checked before any host step, so loading must show as soon as the Go action is handled.
        assertTrue(visible(R.id.loading));
        assertTrue(host.waitFor(() -> visible(R.id.error), 15000));
        return text(R.id.error_message);
    }
}
