/*
 * After a device boot or an app update, the server is started again only if ServerControl reports
 * it was left on.
 */
package com.telrano.app;

import app.core.ServerControl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (Intrinsics.areEqual(intent.getAction(), Intent.ACTION_BOOT_COMPLETED) || Intrinsics.areEqual(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
            boolean serverOn = ServerControl.isServerOn(context);

            if (serverOn) {
                ServerControl.startServer(context);
            }
        }
    }
}
