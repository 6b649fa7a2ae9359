package app.callbacks;

/**
 * Builds the search result for an address whose server port answered.
 */
public interface HttpCallback {
    Object probe(Object address, Object port);
}
