package app.checks;

/**
 * Reflection of a top-level function, identified by its file facade class.
 */
public final class FunctionRef extends ReflectType {
    public FunctionRef(Class owner) {
        super(owner);
    }
}
