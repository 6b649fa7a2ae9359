package app.core;

/**
 * Outcome of a server search: ScanFound, ScanNotFound or UnreachableResult.
 */
public interface SearchResult {
}
