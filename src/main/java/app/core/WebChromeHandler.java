package app.core;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.telrano.app.MainActivity;

import kotlin.Pair;

import java.util.Objects;

/**
 * Grants geolocation only to the activity's own host and routes file chooser requests through the activity.
 */
public final class WebChromeHandler extends WebChromeClient {

    public final MainActivity activity;

    /**
     * @param activity activity that owns the permission and chooser state
     */
    public WebChromeHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, 
        GeolocationPermissions.Callback callback) {
        String originHost = Uri.parse(origin).getHost();
        // A null origin host matches only when currentUrl is also null. Every other mismatch is
        // refused below.
        if (Objects.equals(originHost, activity.currentUrl)) {
            int permFine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            int permCoarse = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

            // Either location permission is enough, so the system prompt is shown only when both
            // are missing.
            if (permFine != PackageManager.PERMISSION_GRANTED && permCoarse != PackageManager.PERMISSION_GRANTED) {
                // remember the request until the permission result arrives
                activity.pendingGeoRequest = new Pair<>(origin, callback);
                // Request code 3 identifies this request when the permission result comes back to
                // the activity.
                activity.requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, 3);
            } else {
                // a location permission is already granted
                callback.invoke(origin, true, false);
            }
        } else {
            callback.invoke(origin, false, false);
        }
    }

    @Override
    public final boolean onShowFileChooser(WebView webView,
        ValueCallback<Uri[]> filePathCallback,
        WebChromeClient.FileChooserParams fileChooserParams) {
        // cancel any chooser still waiting for a result
        if (activity.fileChooserCallback != null) {
            // The earlier callback is answered with null so it is not left pending when it is
            // replaced.
            activity.fileChooserCallback.onReceiveValue(null);
        }
        activity.fileChooserCallback = filePathCallback;

        try {
            // Request code 1 routes the chooser result back to fileChooserCallback.
            activity.startActivityForResult(fileChooserParams.createIntent(), 1);
            return true;
        } catch (ActivityNotFoundException e) {
            // The callback is cleared so a later chooser does not answer it. Returning false means
            // the callback was not taken.
            activity.fileChooserCallback = null;
        }
        return false;
    }
}
