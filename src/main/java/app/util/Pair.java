/*
 * An immutable pair of two values with value equality. equals compares both slots null-safely.
 * hashCode combines them as first * 31 + second, counting a null as 0.
 */
package app.util;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair implements Serializable {
    public final Object first;

    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair other2 = (Pair)other;
        if (!Intrinsics.areEqual(this.first, other2.first)) {
            return false;
        }
        return Intrinsics.areEqual(this.second, other2.second);
    }

    @Override
    public final int hashCode() {
        Object firstValue = this.first;
        int secondHash = 0;
        // For example, if first hashes to 2 and second to 5, the result is 2 * 31 + 5 = 67.
        int hashCode = (firstValue == null ? 0 : firstValue.hashCode()) * 31;
        Object secondValue = this.second;
        if (secondValue != null) {
            secondHash = secondValue.hashCode();
        }
        return hashCode + secondHash;
    }

    @Override
    public final String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }
}
