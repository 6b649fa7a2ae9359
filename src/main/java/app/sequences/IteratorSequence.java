package app.sequences;

import java.util.Iterator;

import functions.Producer;

/**
 * A sequence over the iterator that its source produces.
 */
public final class IteratorSequence implements Iterable {
    public final Producer source;

    public IteratorSequence(Producer source) {
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return (Iterator) source.produce();
    }
}
