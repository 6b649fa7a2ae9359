/*
 * Value type for a successful server search, pairing the server's URL with its IP address.
 * Equality and hashing use both fields, so two results match only when url and address are equal.
 */
package app.core;

import java.net.InetAddress;

import kotlin.jvm.internal.Intrinsics;

/** Resultado da busca: servidor encontrado. */
public final class ScanFound implements SearchResult {
    public final String url;
    public final InetAddress address; // IP do servidor

    public ScanFound(String url, InetAddress address) {
        this.url = url;
        this.address = address;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScanFound)) {
            return false;
        }
        ScanFound found = (ScanFound)other;
        // Intrinsics.areEqual treats two nulls as equal, so null fields compare without throwing.
        if (!Intrinsics.areEqual(this.url, found.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.address, found.address)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Mixes both fields that equals compares; e.g. url hash 2 and address hash 5 give 5 + 2 *
        // 31 = 67. A null field throws here.
        return this.address.hashCode() + (this.url.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Found(url=" + this.url + ", address=" + this.address + ")";
    }
}
