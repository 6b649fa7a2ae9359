package app.core;

import kotlin.jvm.functions.Function1;

/**
 * Steps from an error to its cause.
 */
public final class NextCause implements Function1<Object, Object> {
    @Override
    public Object invoke(Object error) {
        return ((Throwable) error).getCause();
    }
}
