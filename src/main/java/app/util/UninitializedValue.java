package app.util;

/**
 * Marks a value not computed yet, and stands for "no value" where a call must return one.
 */
public final class UninitializedValue {
    public static final UninitializedValue INSTANCE = new UninitializedValue();

    private UninitializedValue() {
    }
}
