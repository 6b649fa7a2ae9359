/*
 * Acts as a serializable one-argument function reference whose kind picks the target: kind 0
 * checks a certificate against the activity receiver, and other kinds append a line to a
 * ServerControl log. It carries a name, signature, flags and owner so that equals, hashCode and
 * toString can compare and describe references without Kotlin reflection.
 */
package app.core;

import kotlin.Unit;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

import com.telrano.app.MainActivity;

import java.io.Serializable;
import java.security.cert.X509Certificate;

public final class ReflectedFunctionRef implements FunctionBase, Serializable {
    /**
     * Transient, so it is not serialized; equals and toString fill it lazily with this object.
     */
    public transient ReflectedFunctionRef reflectedCache;
    public final int kind;
    public final Object receiver;
    public final Class owner;
    public final String functionName;
    public final String signature;
    /**
     * Derived from the lowest flag bit: for example, flags 1 or 3 give true, and 0 or 2 give
     * false.
     */
    public final boolean isTopLevel;
    /**
     * Kept whole because equals compares all flag bits, not just the top-level bit.
     */
    public final int flags;

    public ReflectedFunctionRef(Object receiver, Class owner, String functionName, String signature, int flags, int kind) {
        this.kind = kind;
        boolean topLevel = true;
        if ((flags & 1) != 1) {
            topLevel = false;
        }
        this.receiver = receiver;
        this.owner = owner;
        this.functionName = functionName;
        this.signature = signature;
        this.isTopLevel = topLevel;
        this.flags = flags;
    }

    /**
     * Top-level references belong to the owner's package, others to the owner class.
     */
    public final KDeclarationContainer getOwner() {
        if (this.isTopLevel) {
            return Reflection.getOrCreateKotlinPackage(this.owner);
        }
        return Reflection.getOrCreateKotlinClass(this.owner);
    }

    @Override
    public final int getArity() {
        // Always one, matching the single argument that invokeAdapted takes.
        return 1;
    }

    /**
     * The argument must be non-null. Log kinds return Unit, since they produce no value.
     */
    public final Object invokeAdapted(Object p1) {
        switch (this.kind) {
            case 0:
                X509Certificate certificate = (X509Certificate) p1;
                Intrinsics.checkNotNullParameter(certificate, "p0");
                // Kind 0 returns whatever verifyServerCertificate returns for the activity and
                // certificate.
                return ServerDiscoveryKt.verifyServerCertificate((MainActivity) this.receiver, certificate);
            case 1:
                String line = (String) p1;
                Intrinsics.checkNotNullParameter(line, "p0");
                ServerControl.appendLog((ServerControl) this.receiver, line);
                return Unit.INSTANCE;
            default:
                String line2 = (String) p1;
                Intrinsics.checkNotNullParameter(line2, "p0");
                ServerControl.appendLog((ServerControl) this.receiver, line2);
                return Unit.INSTANCE;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof ReflectedFunctionRef) {
            ReflectedFunctionRef reflectedFunctionRef = (ReflectedFunctionRef) other;
            // Equal only when name, signature, flags, receiver and owner all match.
            if (!this.functionName.equals(reflectedFunctionRef.functionName) || !this.signature.equals(reflectedFunctionRef.signature) || this.flags != reflectedFunctionRef.flags || !this.receiver.equals(reflectedFunctionRef.receiver) || !getOwner().equals(reflectedFunctionRef.getOwner())) {
                return false;
            }
            return true;
        } else if (!(other instanceof ReflectedFunctionRef)) {
            return false;
        } else {
            ReflectedFunctionRef cache = this.reflectedCache;
            if (cache == null) {
                cache = this;
                this.reflectedCache = this;
            }
            return other.equals(cache);
        }
    }

    @Override
    public final int hashCode() {
        // The hash combines the owner, name and signature, all of which equals also
        // compares. Example: 31 * (31 * owner + name) + signature.
        return this.signature.hashCode() + ((this.functionName.hashCode() + (31 * getOwner().hashCode())) * 31);
    }

    @Override
    public final String toString() {
        ReflectedFunctionRef cache = this.reflectedCache;
        if (cache == null) {
            cache = this;
            this.reflectedCache = this;
        }
        if (cache != this) {
            return cache.toString();
        }
        String name = this.functionName;
        // "<init>" names a constructor, so it gives "constructor (...)", while a name such as
        // addLog gives "function addLog (...)".
        if ("<init>".equals(name)) {
            return "constructor (Kotlin reflection is not available)";
        }
        return "function " + name + " (Kotlin reflection is not available)";
    }
}
