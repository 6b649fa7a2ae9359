/*
 * One click listener serves several buttons of the main activity, chosen by the action code given
 * at construction. 0 starts a server search, 1 shows the server offer dialog, 2 asks before
 * forgetting, and any other value submits the manually typed IP.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;

import com.telrano.app.MainActivity;
import com.telrano.app.R;

public final class ClickHandler implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ClickHandler(int action, MainActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                ServerDiscoveryKt.startSearch(this.activity, null);
                return;
            case 1:
                ServerDiscoveryKt.showServerOfferDialog(this.activity);
                return;
            case 2:
                MainActivity mainActivity = this.activity;
                // Forgetting runs only from the positive button, which hands code 1 to
                // DialogClickListener. The negative button only closes the dialog.
                new AlertDialog.Builder(mainActivity).setTitle(R.string.forget_title).setMessage(R.string.forget_message).setPositiveButton(R.string.forget_yes, new DialogClickListener(1, mainActivity)).setNegativeButton(R.string.server_offer_no, null).show();
                return;
            default:
                ServerDiscoveryKt.onManualIpSubmit(this.activity);
                return;
        }
    }
}
