package app.core;

import app.util.Failure;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.concurrent.Callable;

/**
 * Resolves the hub host name to its first IPv4 address, or null when it cannot be resolved.
 */
public final class LocalHostResolver implements Callable<InetAddress> {

    @Override
    public final InetAddress call() {
        Object result;
        try {
            result = null;
            // An unknown host or any other lookup error, and a name with no IPv4 address, all
            // yield null.
            for (InetAddress address : InetAddress.getAllByName("device-hub.example")) {
                if (address instanceof Inet4Address) {
                    result = address;
                    break;
                }
            }
        } catch (Throwable t) {
            result = new Failure(t);
        }
        return (InetAddress) (result instanceof Failure ? null : result);
    }
}
