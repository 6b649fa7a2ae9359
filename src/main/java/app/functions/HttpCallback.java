package app.functions;

/**
 * Receives the outcome of an HTTP request: the response, or null and the error.
 */
public interface HttpCallback {
    Object onResult(Object response, Object error);
}
