package app.core;

import android.window.OnBackInvokedDispatcher;

/**
 * Registers the back-gesture callback with the system dispatcher.
 */
public abstract class BackCallbacks {
    /**
     * Registers {@code callback} with the default priority.
     * @param dispatcher system back-event dispatcher supplied by Android
     * @param callback  callback that decides whether back navigates or exits
     */
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackNavigationCallback callback) {
        // With default priority, callbacks registered at a higher priority on this dispatcher get
        // back events first.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
