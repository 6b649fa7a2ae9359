package app.sequences;

import functions.Producer;

/**
 * Produces the first element of a generated sequence.
 */
public final class SingleSequence implements Producer {
    public final Object first;

    public SingleSequence(Object first) {
        this.first = first;
    }

    @Override
    public Object produce() {
        return first;
    }
}
