package app.util;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

/**
 * Computes its value once, on first access, and shares it between threads.
 */
public final class Lazy implements Serializable {
    public Function0 initializer;
    /**
     * Volatile so the unlocked read in getValue sees a value fully published by another thread.
     */
    public volatile Object value;
    public final Object lock;

    public Lazy(Function0 initializer) {
        super();
        this.initializer = initializer;
        this.value = UninitializedValue.INSTANCE;
        this.lock = this;
    }

    /**
     * Double-checked locking: the fast path skips the lock once a value exists, and the second
     * check under the lock stops two threads from both running the initializer.
     */
    public final Object getValue() {
        final Object current = this.value;
        final Object uninitialized = UninitializedValue.INSTANCE;
        if (current != uninitialized) {
            return current;
        }
        final Object lock = this.lock;
        synchronized (lock) {
            Object value = this.value;
            if (value == uninitialized) {
                Function0 initializer = this.initializer;
                Intrinsics.checkNotNull(initializer);
                value = initializer.invoke();
                this.value = value;
                // Dropped after use so anything the initializer refers to can be collected. If
                // invoke throws, both fields stay as they were and the next call retries.
                this.initializer = null;
            }
            return value;
        }
    }

    @Override
    public final String toString() {
        String string;
        // Reading the field directly keeps toString from triggering initialization.
        if (this.value != UninitializedValue.INSTANCE) {
            final StringBuilder sb = new StringBuilder();
            sb.append(this.getValue());
            string = sb.toString();
        }
        else {
            string = "Lazy value not initialized yet.";
        }
        return string;
    }
}
