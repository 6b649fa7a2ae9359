package app.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import com.telrano.app.MainActivity;
import com.telrano.app.R;

/**
 * Opens non-blob downloads in an external viewer and tells the user when no app can handle them.
 */
public final class DownloadHandler implements DownloadListener {

    public final MainActivity activity;

    /**
     * @param activity activity that starts the viewer and shows the failure message
     */
    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String ua, String contentDisposition, String mime, long len) {
        // A blob URL belongs to the page that created it, so no outside viewer is started for one.
        if (!url.startsWith("blob:")) {
            try {
                // hand the URL to whatever app can view it
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // Only a missing handler app is reported to the user. Any other exception from
                // startActivity propagates.
                String msg = activity.getString(R. string.download_failed);

                ServerDiscoveryKt.postMessage(activity, msg);
            }
            return;
        }

        // blob: URLs are ignored here
    }
}
