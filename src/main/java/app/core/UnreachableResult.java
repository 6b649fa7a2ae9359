/*
 * Represents a search result naming an address that could not be reached; equality and hashing use
 * only the address, so two results for the same address are interchangeable.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class UnreachableResult implements SearchResult {
    public final String address;

    public UnreachableResult(String address) {
        // A null address throws at once, so equals and hashCode can use it without null checks.
        Intrinsics.checkNotNullParameter(address, "address");
        this.address = address;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UnreachableResult)) {
            return false;
        }
        UnreachableResult other = (UnreachableResult) o;
        if (!Intrinsics.areEqual(address, other.address)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return address.hashCode();
    }

    @Override
    public final String toString() {
        return "Unreachable(address=" + address + ")";
    }
}
