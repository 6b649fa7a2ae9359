package app.callbacks;

/**
 * Marker for callback objects; it declares no members.
 */
public interface CallbackMarker {
}
