package app.checks;

/**
 * Holds the factory that function references consult before they reflect; without full
 * reflection it only has to exist.
 */
public final class Reflective {
    public static final Object factory = new Object();

    private Reflective() {
    }
}
