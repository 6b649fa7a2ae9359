/*
 * Handles dialog button clicks with the behavior chosen by action. Action 0 opens a download page,
 * action 1 clears saved server settings and restarts the search, and any other value sets this
 * device up to run the server itself before searching again. A failure to launch another activity
 * is ignored in both places where one is started.
 */
package app.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import kotlin.jvm.internal.Intrinsics;

import com.telrano.app.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public DialogClickListener(int action, MainActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int action = this.action;
        MainActivity it = this.activity;
        switch (action) {
            case 0:
                try {
                    it.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/app/garcom")));
                } catch (Throwable e) {
                }
                return;
            case 1:
                ServerDiscoveryKt.clearServerPrefs(it);
                ServerDiscoveryKt.startSearch(it, null);
                return;
            default:
                Intrinsics.checkNotNullParameter(it, "<this>");
                ServerDiscoveryKt.clearServerPrefs(it);
                ServerDiscoveryKt.requestBluetoothPermissions(it);
                ServerControl.startServer(it);
                // The battery exemption is requested only when the app is not already exempt, and
                // the search starts even if the settings screen cannot open.
                if (!it.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(it.getPackageName())) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + it.getPackageName()));
                    try {
                        it.startActivity(intent);
                    } catch (Throwable e2) {
                    }
                }
                ServerDiscoveryKt.startSearch(it, null);
                return;
        }
    }
}
