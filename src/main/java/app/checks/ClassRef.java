package app.checks;

/**
 * Reflection of a member function, identified by its declaring class.
 */
public final class ClassRef extends ReflectType {
    public ClassRef(Class owner) {
        super(owner);
    }
}
