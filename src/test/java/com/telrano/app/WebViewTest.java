package com.telrano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.JsBridge;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.RecordingWebView.class, AppHost.FileChooserResult.class})
public class WebViewTest {
    private static final String URL = "https://127.0.6.3/";
    private StandInServer server;
    private AppHost host;
    private MainActivity activity;
    private WebView view;
    private ShadowWebView web;

    @Before
    public void connect() throws Exception {
        server = StandInServer.start("127.0.6.3", 443, "demo");
        AppHost.RecordingWebView.scripts.clear();
        AppHost.wifi("127.0.6.20");
        host = AppHost.launch();
        activity = host.activity;
        view = activity.getWebView();
        web = Shadow.extract(view);
        assertTrue(host.waitFor(this::showing, 15000));
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    @After
    public void close() {
        host.finish();
        server.stop();
    }

    @Test
    public void serverGetsGoThroughSecureClientBrotliDecoded() throws Exception {
        WebResourceResponse js = get("app.js");
        assertEquals(Arrays.asList(200, "OK", "application/javascript", "utf-8"), describe(js));
        String body = text(js);
        assertTrue(body.startsWith("document.addEventListener(") && body.contains("app.js carregado (br, org demo)"));
    }

    @Test
    public void interceptSkipsOtherHostsAndRedirectsAndParsesContentType() throws Exception {
        StandInServer other = StandInServer.start("127.0.6.4", 443, "demo");
        try {
            assertNull(client().shouldInterceptRequest(view, AppHost.request("https://127.0.6.4/app.js", "GET", false)));
            assertTrue(other.log.stream().noneMatch(l -> l.startsWith("GET")));
        } finally {
            other.stop();
        }
        assertNull(client().shouldInterceptRequest(view, AppHost.request(URL + "api/eco", "POST", false)));
        assertNull(get("tipo?c=302"));
        assertTrue(server.log.contains("GET /tipo?c=302"));
        WebResourceResponse latin = get("tipo?t=" + Uri.encode("text/plain;format=flowed; Charset=ISO-8859-1"));
        assertEquals(Arrays.asList(200, "OK", "text/plain", "ISO-8859-1"), describe(latin));
        WebResourceResponse missing = get("tipo?c=404&t=image/png");
        assertEquals(Arrays.asList(404, "Erro", "image/png", null), describe(missing));
    }

    @Test
    public void sslErrorProceedsOnlyForTrustedCertificate() throws Exception {
        X509Certificate leaf;
        try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("127.0.6.3", 443)) {
            leaf = (X509Certificate) socket.getSession().getPeerCertificates()[0];
        }
        assertEquals("proceed", AppHost.sslError(view, leaf, URL));
        assertEquals("cancel", AppHost.sslError(view, activity.getCaCertificate(), "https://127.0.6.9/"));
        assertTrue(showing());
        assertEquals("cancel", AppHost.sslError(view, activity.getCaCertificate(), URL));
        assertEquals(activity.getString(R.string.error_certificate), error());
    }

    @Test
    public void loadErrorRetriesUntilConnectDeadlineThenShowsErrorWithVersion() {
        WebResourceError refused = AppHost.loadError("net::ERR_CONNECTION_REFUSED");
        client().onReceivedError(view, AppHost.request(URL + "app.js", "GET", false), refused);
        client().onReceivedError(view, AppHost.request(URL, "GET", true), refused);
        assertTrue(host.waitFor(() -> URL.equals(web.getLastLoadedUrl()), 3000));
        assertNull(error());
        assertTrue(host.waitFor(() -> SystemClock.uptimeMillis() >= activity.connectDeadline, 6000));
        client().onReceivedError(view, AppHost.request(URL, "GET", true), refused);
        assertEquals(activity.getString(R.string.error_load, "net::ERR_CONNECTION_REFUSED") + "\n\n(app 1.0.0)", error());
    }

    @Test
    public void serverErrorOnMainFrameShowsErrorHttp() {
        client().onReceivedHttpError(view, AppHost.request(URL + "x", "GET", false), get("tipo?c=503"));
        client().onReceivedHttpError(view, AppHost.request(URL, "GET", true), get("tipo?c=404"));
        assertNull(error());
        failPage();
        assertEquals(activity.getString(R.string.error_http, 503), error());
    }

    @Test
    public void retrySearchesAgain() {
        failPage();
        activity.findViewById(R.id.retry).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertNull(error());
        assertTrue(host.waitFor(this::showing, 10000));
        assertEquals(2, server.log.stream().filter(l -> l.startsWith("GET /api/identidade")).count());
    }

    @Test
    public void forgetServerShownWithKeyAndNoLocalServerAsksThenForgets() throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences("telrano", 0);
        SharedPreferences serverMode = activity.getSharedPreferences("servidor", 0);
        View forget = activity.findViewById(R.id.forget_server);
        serverMode.edit().putBoolean("ligado", true).commit();
        failPage();
        assertEquals(View.GONE, forget.getVisibility());
        serverMode.edit().putBoolean("ligado", false).commit();
        failPage();
        assertEquals(View.VISIBLE, forget.getVisibility());
        String oldKey = prefs.getString("servidorChave", null);
        server.identity = StandInServer.newEcKey();
        forget.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.forget_title), Shadow.<ShadowAlertDialog>extract(dialog).getTitle().toString());
        assertTrue(prefs.contains("servidorChave"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("servidorChave") || prefs.contains("lastUrl") || prefs.contains("lastIp"));
        assertTrue(host.waitFor(this::showing, 10000));
        assertNotEquals(oldKey, prefs.getString("servidorChave", oldKey));
    }

    @Test
    public void linksToOtherHostsOrSchemesOpenOutside() {
        assertFalse(client().shouldOverrideUrlLoading(view, AppHost.request(URL + "outra", "GET", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        for (String url : new String[] {"https://example.org/", "http://127.0.6.3/", "tel:123"}) {
            assertTrue(client().shouldOverrideUrlLoading(view, AppHost.request(url, "GET", true)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Arrays.asList(Intent.ACTION_VIEW, url), Arrays.asList(started.getAction(), started.getDataString()));
        }
    }

    @Test
    public void downloadsOpenViewerElseToastAndSkipBlobs() {
        DownloadListener downloads = web.getDownloadListener();
        String file = URL + "arquivo.txt";
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        downloads.onDownloadStart(file, "", "attachment", "text/plain", 10);
        host.step();
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(file)), viewer);
        downloads.onDownloadStart(file, "", "attachment", "text/plain", 10);
        assertEquals(file, shadowOf(activity).getNextStartedActivity().getDataString());
        downloads.onDownloadStart("blob:" + URL + "1", "", "", "text/plain", 10);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void blobDownloadsGoThroughHookToSaveFile() throws Exception {
        assertTrue(AppHost.RecordingWebView.scripts.stream().anyMatch(s -> s.contains("TelranoAndroid.saveFile(name")));
        String data = "data:text/plain;base64," + Base64.encodeToString(text(get("arquivo.txt")).getBytes(StandardCharsets.UTF_8), 0);
        ((JsBridge) web.getJavascriptInterface("TelranoAndroid")).saveFile("arquivo.txt", "text/plain", data);
        host.step();
        assertEquals(activity.getString(R.string.download_saved, "arquivo.txt"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserAnsweredFromActivityResult() {
        List<Object> answers = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            assertTrue(chrome().onShowFileChooser(view, v -> answers.add(v == null ? null : Arrays.asList(v)), AppHost.fileChooser()));
        }
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, asked.requestCode);
        Uri picked = Uri.parse("content://files/1");
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Arrays.asList(null, Arrays.asList(picked)), answers);
    }

    @Test
    public void geolocationOnlyForServersOwnHost() {
        Map<String, Boolean> answers = new HashMap<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.put(origin, allow);
        host.answerPermissions(PackageManager.PERMISSION_GRANTED);
        chrome().onGeolocationPermissionsShowPrompt("https://127.0.6.4/", callback);
        assertEquals(false, answers.get("https://127.0.6.4/"));
        chrome().onGeolocationPermissionsShowPrompt(URL, callback);
        assertFalse(answers.containsKey(URL));
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        host.answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals(true, answers.get(URL));
    }

    @Test
    public void backGoesThroughWebHistoryThenFinishes() {
        web.pushEntryToHistory(URL);
        web.pushEntryToHistory(URL + "outra");
        host.back();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        host.back();
        assertTrue(activity.isFinishing());
    }

    private boolean showing() {
        return view.getVisibility() == View.VISIBLE;
    }

    private String error() {
        return activity.findViewById(R.id.error).getVisibility() == View.VISIBLE ? activity.errorMessage.getText().toString() : null;
    }

    private void failPage() {
        client().onReceivedHttpError(view, AppHost.request(URL, "GET", true), get("tipo?c=503"));
    }

    private WebViewClient client() {
        return web.getWebViewClient();
    }

    private WebChromeClient chrome() {
        return web.getWebChromeClient();
    }

    private WebResourceResponse get(String path) {
        return client().shouldInterceptRequest(view, AppHost.request(URL + path, "GET", false));
    }

    private static List<Object> describe(WebResourceResponse r) {
        return Arrays.asList(r.getStatusCode(), r.getReasonPhrase(), r.getMimeType(), r.getEncoding());
    }

    private static String text(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }
}
