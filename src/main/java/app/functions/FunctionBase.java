package app.functions;

/**
 * Marker for function objects.
 */
public interface FunctionBase {
}
