package app.util;

/**
 * Thrown when a value is none of the kinds that the code handles.
 */
public final class UnexpectedState extends RuntimeException {
}
