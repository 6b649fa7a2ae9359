package app.collections;

import java.util.NoSuchElementException;

/**
 * A growable ring buffer of typed elements: added at the end, taken from the front. The fields
 * are public so that readers can look at the head element in place.
 */
public final class LogBuffer<E> {
    public Object[] elements = new Object[16];
    public int head;
    public int size;

    public void addLast(E element) {
        if (size == elements.length) {
            Object[] grown = new Object[elements.length * 2];
            for (int i = 0; i < size; i++) {
                grown[i] = elements[(head + i) % elements.length];
            }
            elements = grown;
            head = 0;
        }
        elements[(head + size) % elements.length] = element;
        size++;
    }

    @SuppressWarnings("unchecked")
    public E removeFirst() {
        if (size == 0) {
            throw new NoSuchElementException("ArrayDeque is empty.");
        }
        E element = (E) elements[head];
        elements[head] = null;
        head = (head + 1) % elements.length;
        size--;
        return element;
    }

    public boolean isEmpty() {
        return size == 0;
    }
}
