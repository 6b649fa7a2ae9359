package app.sequences;

import java.util.Iterator;
import java.util.NoSuchElementException;

import functions.Producer;
import kotlin.jvm.functions.Function1;

/**
 * A generated sequence: the first element, then next applied to the previous one, ending at the
 * first null.
 */
public final class FilteredSequence implements Iterable {
    public final Producer first;
    public final Function1 next;

    public FilteredSequence(Producer first, Function1 next) {
        this.first = first;
        this.next = next;
    }

    @Override
    public Iterator iterator() {
        return new Iterator() {
            Object current = first.produce();

            @Override
            public boolean hasNext() {
                return current != null;
            }

            @Override
            public Object next() {
                if (current == null) {
                    throw new NoSuchElementException();
                }
                Object value = current;
                current = next.invoke(value);
                return value;
            }
        };
    }
}
