package app.core;

import com.telrano.app.MainActivity;

import kotlin.jvm.functions.Function2;

import java.net.InetAddress;

/**
 * Resolves the server settings for a probed address and port, using the host and address it was created with.
 */
public final class ProbeCallback implements Function2<Object, Object, Object> {

    public final MainActivity activity;
    public final InetAddress address;

    public final String host;
    public final int port;

    /**
     * @param host    host or hostname handled by the network probe helper
     * @param address address passed on to the resolver
     * @param activity activity context that owns the resources updated by the network probe helper
     * @param port    variant selector; every variant resolves the same way
     */
    public ProbeCallback(String host, InetAddress address, MainActivity activity, int port) {
        this.port = port;
        this.host = host;
        this.address = address;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object ipArg, Object portArg) {
        InetAddress ip = (InetAddress) ipArg;
        int probedPort = (Integer) portArg;
        // ipArg must be an InetAddress and portArg a non-null Integer, or the casts throw. The
        // stored port field is not used when resolving.
        return ServerDiscoveryKt.resolveServerUrl(host, address, activity, ip, probedPort);
    }
}
