/*
 * Sends a multicast DNS query for the hub on the Wi-Fi network and returns the first address a
 * reply yields, or null. The multicast lock is taken before any socket work and released in the
 * finally block on every exit. The socket is bound to a Wi-Fi network when one is found. Then four
 * rounds of send-and-listen run, each lasting one second, so the call can block for about four
 * seconds when nothing answers.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

import com.telrano.app.MainActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.concurrent.Callable;

/**
 * Resolves the hub host over multicast DNS on the Wi-Fi network, returning null when nothing answers.
 */
public final class MdnsResolver implements Callable<InetAddress> {

    public final MainActivity activity;

    /**
     * @param activity activity used to reach the Wi-Fi and connectivity services
     */
    public MdnsResolver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final InetAddress call() {
        WifiManager.MulticastLock lock = null;
        Context ctx = activity;
        WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(WifiManager.class);
        if (wifi != null) {
            lock = wifi.createMulticastLock("device-hub-mdns");
            if (lock != null) {
                // With reference counting off, the single release in the finally block frees the
                // lock no matter how often it was acquired.
                lock.setReferenceCounted(false);
                lock.acquire();
            }
        }

        try {
            DatagramSocket socketFinal = new DatagramSocket();
            InetAddress result = null;
            try {
                // bind the datagram path to the active Wi-Fi interface so the request never leaves the wrong network
                ConnectivityManager connectivityManager = ctx.getSystemService(ConnectivityManager.class);
                Network network = null;
                if (connectivityManager != null) {
                    for (Network candidate : connectivityManager.getAllNetworks()) {
                        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(candidate);
                        if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            network = candidate;
                            break;
                        }
                    }
                }
                // Without a Wi-Fi network the socket stays on the default route.
                if (network != null) {
                    network.bindSocket(socketFinal);
                }

                // send the query up to four times, waiting a second for answers after each
                int tx = new SecureRandom().nextInt(65536);
                byte[] query = ServerDiscoveryKt.buildDnsQuery(tx);
                // The standard mDNS multicast group and port; the telrano.mdns.group setting can point the
                // query elsewhere.
                InetAddress mdnsHost = InetAddress.getByName(System.getProperty("telrano.mdns.group", "224.0.0.251"));
                InetSocketAddress dest = new InetSocketAddress(mdnsHost, 5353);
                // Reused for every reply; a datagram longer than 1500 bytes is cut to this size
                // when received.
                byte[] buf = new byte[1500];

                search:
                for (int i = 0; i < 4; i++) {
                    socketFinal.send(new DatagramPacket(query, query.length, dest));
                    // Each send gets its own one-second window, measured on a clock that keeps
                    // running while the device sleeps.
                    long deadline = android.os.SystemClock.elapsedRealtime() + 1000;
                    while (true) {
                        long remain = deadline - android.os.SystemClock.elapsedRealtime();
                        // This check also keeps setSoTimeout from receiving 0, which would mean
                        // wait forever.
                        if (remain <= 0) {
                            break;
                        }
                        // The timeout shrinks to what is left of the window, e.g. 300 ms after a
                        // send the next receive waits at most 700 ms.
                        socketFinal.setSoTimeout((int) remain);
                        DatagramPacket resp = new DatagramPacket(buf, buf.length);
                        try {
                            socketFinal.receive(resp);
                        } catch (SocketTimeoutException e) {
                            break;
                        } // no response in time

                        // A null result means this packet gave no address, and the loop keeps
                        // listening until the window ends.
                        InetAddress found = ServerDiscoveryKt.parseMdnsResponse(buf, resp.getLength(), tx);
                        if (found != null) {
                            result = found;
                            // Leaves both loops, so no further queries are sent after the first
                            // address is found.
                            break search;
                        }
                    }
                }
            } catch (Throwable t) {
                // The socket is closed before the throwable is rethrown; an IOException then
                // reaches the outer catch and yields null.
                ServerDiscoveryKt.closeFinally(socketFinal, t);
                throw t;
            }
            ServerDiscoveryKt.closeFinally(socketFinal, null);
            return result;
        } catch (IOException e) {
            // Failing to create, bind or use the socket gives the same null as getting no answer.
            return null;
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
    }
}
