/*
 * Lets the Go key on the soft keyboard submit the manual IP, the same as the submit button. It
 * returns true only for IME_ACTION_GO, so other editor actions keep their default handling.
 */
package app.core;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.telrano.app.MainActivity;

public final class SearchActionListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public SearchActionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        boolean handled = actionId == EditorInfo.IME_ACTION_GO;
        if (handled) {
            ServerDiscoveryKt.onManualIpSubmit(this.activity);
        }
        return handled;
    }
}
