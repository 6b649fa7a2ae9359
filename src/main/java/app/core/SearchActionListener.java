package app.core;

import android.view.KeyEvent;
import android.widget.TextView;

import com.telrano.app.MainActivity;

public final class SearchActionListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public SearchActionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
        int[] ports = MainActivity.securePorts;
        boolean z = i == 2;
        if (z) {
            ServerDiscoveryKt.onManualIpSubmit(this.activity);
        }
        return z;
    }
}
