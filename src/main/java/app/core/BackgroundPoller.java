/*
 * Calls a page-side poll hook in the activity's WebView only if the page defines it, then reposts
 * itself on the activity's handler, so it repeats every two seconds.
 */
package app.core;

import com.telrano.app.MainActivity;

public final class BackgroundPoller implements Runnable {
    public final MainActivity activity;

    public BackgroundPoller(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        mainActivity.getWebView().evaluateJavascript("window.__telranoBgPoll && window.__telranoBgPoll()", null);
        mainActivity.handler.postDelayed(this, 2000L);
    }
}
