package app.core;

import app.callbacks.CallbackMarker;

/**
 * Marker implementation with no behaviour of its own.
 */
public final class PlaceholderCallback implements CallbackMarker {

    /**
     * There is no state to set up, since the class only fills the CallbackMarker role.
     */
    public PlaceholderCallback() {
        // intentionally empty
    }
}
