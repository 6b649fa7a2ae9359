/*
 * Returns the exception wrapped in a Failure. Any other result, including null, gives null.
 */
package app.util;

import java.io.Serializable;

public abstract class ResultKt implements Serializable {
    public static final Throwable exceptionOrNull(Object result) {
        if (result instanceof Failure) {
            return ((Failure)result).exception;
        }
        return null;
    }
}
