/*
 * Runs on request to start an activity from the main activity with a stored Intent, picking the
 * way by mode. Mode 0 wraps the intent in the system chooser. Any other mode starts it directly
 * and, when no app can handle it, shows the no_pdf_viewer text through
 * ServerDiscoveryKt.postMessage.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.telrano.app.MainActivity;
import com.telrano.app.R;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityLauncher implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Intent intent;

    public ActivityLauncher(MainActivity mainActivity, Intent intent, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // The chooser gets a null title, and this branch has no ActivityNotFoundException
                // handling.
                this.activity.startActivity(Intent.createChooser(intent, null));
                return;
            default:
                MainActivity mainActivity = this.activity;
                Intent viewIntent = this.intent;
                try {
                    mainActivity.startActivity(viewIntent);
                    return;
                } catch (ActivityNotFoundException e) {
                    String string = mainActivity.getString(R.string.no_pdf_viewer);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    ServerDiscoveryKt.postMessage(mainActivity, string);
                    return;
                }
        }
    }
}
