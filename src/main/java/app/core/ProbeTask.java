package app.core;

import com.telrano.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import app.util.Failure;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Probes one candidate address on the known ports and stores the first accepted server in the shared result,
 * reporting progress every 16 probed candidates and after the last one.
 */
public final class ProbeTask implements Runnable {

    public final InetAddress address;
    public final MainActivity activity;
    public final Function2 callback;
    public final AtomicReference result;
    public final AtomicInteger attempts;
    public final ArrayList<?> targets;
    public final int messageResId;
    public final String host;

    /**
     * @param result       reference that receives the first successful probe result
     * @param activity     activity that owns the resources affected by the network probe helper
     * @param address      address being probed
     * @param callback     callback that builds the result for a reachable address and port
     * @param attempts     counter of finished probes shared by all tasks
     * @param targets      all candidates being probed
     * @param messageResId string resource id of the progress message
     * @param host         host or hostname handled by the network probe helper
     */
    public ProbeTask(AtomicReference result,
                     MainActivity activity,
                     InetAddress address,
                     Function2 callback,
                     AtomicInteger attempts,
                     ArrayList<?> targets,
                     int messageResId,
                     String host) {
        this.result = result;
        this.activity = activity;
        this.address = address;
        this.callback = callback;
        this.attempts = attempts;
        this.targets = targets;
        this.messageResId = messageResId;
        this.host = host;
    }

    @Override
    public final void run() {
        InetAddress ip = address;
        AtomicReference state = result;
        // When another task has already stored a result, this task neither probes nor adds to the
        // attempt count.
        if (state.get() == null) {
            int[] ports = MainActivity.securePorts;
            // Only the first two entries of PROBE_PORTS are tried, so the array needs at least
            // two.
            for (int i = 0; i < 2; i++) {
                int port = ports[i];
                // the port counts as open when a TCP connection succeeds within 400 ms
                Object outcome;
                try {
                    Socket socket = new Socket();
                    try {
                        socket.connect(new InetSocketAddress(ip, port), 400);
                    } catch (Throwable t) {
                        // The socket is closed before the failure is rethrown into the outer
                        // catch, which turns it into a Failure.
                        ServerDiscoveryKt.closeFinally(socket, t);
                        throw t;
                    }
                    socket.close();
                    // Unit only marks success. The code checks just that the outcome
                    // is not a Failure.
                    outcome = Unit.INSTANCE;
                } catch (Throwable t) {
                    outcome = new Failure(t);
                }
                // The result is checked again so the HTTP check is skipped once another task has
                // won.
                if (!(outcome instanceof Failure) && state.get() == null) {
                    SecureHttpClient client = activity.getApiClient();
                    // A null host address is passed on as an empty string.
                    if (client.isHostReachable(ip.getHostAddress() == null ? "" : ip.getHostAddress(), port)) {
                        if (ServerDiscoveryKt.storeServer(activity, ip.getHostAddress() == null ? "" : ip.getHostAddress(), port)) {
                            Object found = callback.invoke(ip, port);
                            // The first writer wins. The loop ends once any task has set the
                            // result, and later finds are dropped.
                            while (!state.compareAndSet(null, found)) {
                                if (state.get() != null) {
                                    break;
                                }
                            }
                            // No further port is tried after the server is stored, even if another
                            // task set the result first.
                            break;
                        }
                    }
                }
            }
            int current = attempts.incrementAndGet();
            // With 40 targets, progress is posted at 16, 32 and 40 finished probes.
            if (current % 16 == 0 || current == targets.size()) {
                String msg = activity.getString(messageResId, host, current, targets.size());

                ServerDiscoveryKt.postLoadingStep(activity, msg);
            }
        }
    }
}
