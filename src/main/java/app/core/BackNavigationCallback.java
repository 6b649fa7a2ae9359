package app.core;

import android.view.View;
import android.window.OnBackInvokedCallback;

import com.telrano.app.MainActivity;

/**
 * Sends back navigation to the WebView history when it can go back, otherwise finishes the activity.
 */
public final class BackNavigationCallback implements OnBackInvokedCallback {

    public final MainActivity activity;

    /**
     * @param activity activity whose WebView and lifecycle the callback drives
     */
    public BackNavigationCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        // A hidden WebView never takes the back event, even with history, so back then closes the
        // activity.
        if (activity.getWebView().getVisibility() == View.VISIBLE && activity.getWebView().canGoBack()) {
            activity.getWebView().goBack();
            return;
        }
        activity.finish();
    }
}
