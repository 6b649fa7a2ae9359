package com.telrano.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays Android's part around the app under Robolectric, for the tests and the start command: the
 * main looper runs in real time, services the app starts or stops are relayed to the real service
 * classes, and the WebView client hears of each page the app loads.
 */
public final class AppHost {
    /** Records every script the app runs in a WebView (Robolectric keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
            synchronized (scripts) {
                scripts.add(script);
            }
            super.evaluateJavascript(script, callback);
        }
    }

    /** Keeps the 16-bit samples the app writes to an AudioTrack (Robolectric drops short[] writes). */
    @Implements(android.media.AudioTrack.class)
    public static class RecordingAudioTrack extends org.robolectric.shadows.ShadowAudioTrack {
        public static final List<Short> played = new ArrayList<>();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            synchronized (played) {
                for (int i = offset; i < offset + size; i++) {
                    played.add(data[i]);
                }
            }
            return size;
        }
    }

    /** Answers a file chooser result as the WebView provider would (Robolectric has no provider). */
    @Implements(android.webkit.WebChromeClient.FileChooserParams.class)
    public static class FileChooserResult {
        @Implementation
        protected static android.net.Uri[] parseResult(int resultCode, Intent data) {
            return resultCode != android.app.Activity.RESULT_OK || data == null || data.getData() == null ? null
                    : new android.net.Uri[] {data.getData()};
        }
    }

    /** Network.openConnection(URL) on the host JVM: Android's own needs libcore's per-network name lookup. */
    @Implements(Network.class)
    public static class HostNetwork extends ShadowNetwork {
        @Implementation
        protected java.net.URLConnection openConnection(java.net.URL url) throws java.io.IOException {
            return url.openConnection();
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private long lastTick = System.currentTimeMillis();
    private Object lastLoad;

    private AppHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Installs the app as a device would (native libraries from stubs/) and launches MainActivity. */
    public static AppHost launch() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        ShadowApplication.setEnableOnBackInvokedCallback(true); // the manifest's enableOnBackInvokedCallback: Robolectric doesn't read it
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        AppHost host = new AppHost(Robolectric.buildActivity(MainActivity.class, launcher).setup());
        host.step();
        return host;
    }

    /** Gives the device one Wi-Fi network with validated internet and the address ownAddress/24. */
    public static Network wifi(String ownAddress) throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).clearAllNetworks();
        Network network = ShadowNetwork.newInstance(100);
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        link.addLinkAddress(new LinkAddress(InetAddress.getByName(ownAddress), 24));
        shadowOf(cm).setLinkProperties(network, link);
        return network;
    }

    /** One turn of the host: the clock catches up with real time, then services and pages. */
    public void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(0, now - lastTick)));
        lastTick = now;
        relayServices();
        WebView view = activity.getWebView();
        ShadowWebView web = (ShadowWebView) Shadow.extract(view);
        Object load = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL() : web.getLastLoadedUrl();
        if (load != null && load != lastLoad && !activity.isDestroyed()) {
            lastLoad = load;
            String url = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().baseUrl : web.getLastLoadedUrl();
            web.getWebViewClient().onPageStarted(view, url, null);
            web.getWebViewClient().onPageFinished(view, url);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the host until the condition holds or the time (ms) is up; tells which. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private void relayServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent started;
        while ((started = app.getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(serviceClass(name), started).create();
                services.put(name, service);
            }
            service.startCommand(0, 1);
        }
        Intent stopped;
        while ((stopped = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the app as Android would, and stops the services it left running. */
    public void finish() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        step();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    /** The user answers the app's last permission prompt; Android hands the answer to onRequestPermissionsResult. */
    public void answerPermissions(int... results) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            Intent answer = new Intent().putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                    .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, android.app.Activity.RESULT_OK, answer);
        }
    }

    /** Back as Android 13+ delivers it: to the window's top OnBackInvokedCallback. */
    public void back() {
        activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
    }

    /** A request as the WebView hands it to its client. */
    public static android.webkit.WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** A load error as the WebView reports it. */
    public static android.webkit.WebResourceError loadError(String description) {
        return new android.webkit.WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return description; }
        };
    }

    /** The SSL error the WebView reports for cert at url, given to the app's client: tells "proceed" or "cancel". */
    public static String sslError(WebView view, java.security.cert.X509Certificate cert, String url) {
        String[] answer = {null};
        Shadow.<ShadowWebView>extract(view).getWebViewClient().onReceivedSslError(view, new android.webkit.SslErrorHandler() {
            public void proceed() { answer[0] = "proceed"; }
            public void cancel() { answer[0] = "cancel"; }
        }, new android.net.http.SslError(android.net.http.SslError.SSL_UNTRUSTED, cert, url));
        return answer[0];
    }

    /** The file chooser parameters the WebView gives for an input of type file. */
    public static android.webkit.WebChromeClient.FileChooserParams fileChooser() {
        return new android.webkit.WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }
}
