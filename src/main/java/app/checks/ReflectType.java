package app.checks;

/**
 * What a function reference reflects as: the class that owns the referenced function.
 */
public abstract class ReflectType {
    public final Class owner;

    protected ReflectType(Class owner) {
        this.owner = owner;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && owner.equals(((ReflectType) other).owner);
    }

    @Override
    public int hashCode() {
        return owner.hashCode();
    }
}
