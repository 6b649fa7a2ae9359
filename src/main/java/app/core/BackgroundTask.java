/*
 * Runs one of four UI or network steps chosen by taskKind, with value and extra holding that
 * step's inputs. Kind 0 shows an update dialog. Kind 1 turns a fetch result into either page
 * content in the WebView or an error screen. Kind 2 races two resolvers to find a server, and any
 * other kind loads a given URL in a WebView. The UI kinds do nothing once the activity is
 * destroyed, and kind 2 reports back by writing into a shared reference holder and an atomic
 * result slot.
 */
package app.core;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import app.util.Failure;
import app.util.Pair;
import app.util.ResultKt;

import com.telrano.app.MainActivity;
import com.telrano.app.R;

import java.io.Serializable;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class BackgroundTask implements Runnable {
    public final int taskKind;
    public final MainActivity activity;
    /**
     * The types depend on the kind: kind 0 has two strings (version and details), kind 1 has a URL
     * and a response-or-Failure, kind 2 has a Ref.ObjectRef and an AtomicReference, and the
     * default kind has a URL and a WebView.
     */
    public final Serializable value;
    public final Object extra;

    public BackgroundTask(MainActivity activity, Serializable value, Serializable extra, int taskKind) {
        this.taskKind = taskKind;
        this.activity = activity;
        this.value = value;
        this.extra = extra;
    }

    /**
     * Sets the same four fields as the other constructor; only the parameter types differ, so a
     * String value can be paired with any extra object.
     */
    public BackgroundTask(MainActivity activity, Object extra, String value, int taskKind) {
        this.taskKind = taskKind;
        this.activity = activity;
        this.extra = extra;
        this.value = value;
    }

    @Override
    public final void run() {
        try {
            switch (taskKind) {
                case 0: {
                    String version = (String) value;
                    String details = (String) extra;
                    if (!activity.isDestroyed()) {
                        // The download button hands off to DialogClickListener action 0, while the
                        // later button only dismisses the dialog.
                        new AlertDialog.Builder(activity).setTitle(R.string.update_title)
                                .setMessage(activity.getString(R.string.update_message, version, details))
                                .setPositiveButton(R.string.update_download, new DialogClickListener(0, activity))
                                .setNegativeButton(R.string.update_later, null).show();
                    }
                    return;
                }
                case 1: {
                    String url = (String) value;
                    MainActivity activity = this.activity;
                    if (!activity.isDestroyed()) {
                        // extra is either the response or a Failure wrapper; a Failure means the
                        // request threw, so response becomes null and error carries the cause.
                        HttpResponse response = (HttpResponse) (extra instanceof Failure ? null : extra);
                        Throwable error = ResultKt.exceptionOrNull(extra);
                        NextCause nextCause = new NextCause();
                        // NextCause walks from the error along its cause chain, so a certificate
                        // error wrapped in another exception is still found; a null error gives an
                        // empty sequence and leaves certificateProblem false.
                        Iterator iterator = SequencesKt.generateSequence(error, nextCause).iterator();
                        // Look through the error chain for a certificate failure
                        boolean certificateProblem = false;
                        while (iterator.hasNext()) {
                            if ((Throwable) iterator.next() instanceof CertificateException) {
                                certificateProblem = true;
                                break;
                            }
                        }
                        // The order of checks sets priority: a certificate failure beats a missing
                        // response, which beats a non-200 status, and only a 200 response reaches
                        // the page.
                        if (certificateProblem) {
                            String string2 = activity.getString(R.string.error_certificate);
                            Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                            ServerDiscoveryKt.showErrorState(activity, string2);
                        } else if (response == null) {
                            String reason;
                            // With no error or no message the reason is "?", so the text becomes
                            // error_load filled with "?" followed by the version suffix.
                            if (error == null || (reason = error.getMessage()) == null) {
                                reason = "?";
                            }
                            ServerDiscoveryKt.showErrorState(activity, activity.getString(R.string.error_load, reason) + ServerDiscoveryKt.getAppVersionSuffix(activity));
                        } else if (response.code != 200) {
                            String string = activity.getString(R.string.error_http, Integer.valueOf(response.code));
                            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                            ServerDiscoveryKt.showErrorState(activity, string);
                        } else {
                            Charset charset = Charsets.UTF_8;
                            // The body is decoded as UTF-8 and loaded with the fetched URL as both
                            // base and history URL, so relative links in the page resolve against
                            // it.
                            activity.getWebView().loadDataWithBaseURL(url, new String(response.body, charset), "text/html", "UTF-8", url);
                        }
                    }
                    return;
                }
                case 2: {
                    Ref.ObjectRef holder = (Ref.ObjectRef) value;
                    AtomicReference result2 = (AtomicReference) extra;
                    MainActivity activity = this.activity;
                    Intrinsics.checkNotNullParameter(activity, "<this>");
                    // Two threads let both lookups run at once; shutdownNow in finally interrupts
                    // whichever lookup is still running, whatever the outcome.
                    ExecutorService pool = Executors.newFixedThreadPool(2);
                    Pair outcome;
                    try {
                        // Race the local hostname lookup against mDNS for up to five seconds
                        Future viaLocalHost = pool.submit(new LocalHostResolver());
                        Future viaMdns = pool.submit(new MdnsResolver(activity));
                        // The deadline is in elapsed-realtime milliseconds; for example, starting
                        // at 10000, the loop polls until 15000 unless both lookups finish first.
                        long deadline = SystemClock.elapsedRealtime() + 5000L;
                        boolean mdnsDone = false;
                        boolean localHostDone = false;
                        // Keeps an address for the caller even when no server answers: either a
                        // local address whose port probe failed or the first mDNS address.
                        InetAddress fallbackAddress = null;
                        search:
                        {
                            while (SystemClock.elapsedRealtime() < deadline && (!localHostDone || !mdnsDone)) {
                                // A local lookup that resolves to an address with an answering
                                // port wins at once, and its URL uses the fixed local hostname
                                // rather than the numeric address.
                                if (!localHostDone && viaLocalHost.isDone()) {
                                    InetAddress address = (InetAddress) viaLocalHost.get();
                                    if (address != null) {
                                        Number port = ServerDiscoveryKt.probeServerPort(activity, address);
                                        if (port != null) {
                                            ScanFound found = new ScanFound(ServerDiscoveryKt.buildServerUrl(activity, "telrano.local", port.intValue()), address);
                                            outcome = new Pair(found, address);
                                            break search;
                                        }
                                        fallbackAddress = address;
                                    }
                                    localHostDone = true;
                                }
                                if (!mdnsDone && viaMdns.isDone()) {
                                    InetAddress mdnsAddress = (InetAddress) viaMdns.get();
                                    if (mdnsAddress != null) {
                                        if (fallbackAddress == null) {
                                            fallbackAddress = mdnsAddress;
                                        }
                                        // When mDNS answers before the local lookup, the local
                                        // result is still preferred if it arrives within 300 ms,
                                        // which gives a hostname URL over a numeric one.
                                        if (!localHostDone) {
                                            // Give the local hostname lookup a short moment to settle
                                            Object settled;
                                            try {
                                                settled = (InetAddress) viaLocalHost.get(300L, TimeUnit.MILLISECONDS);
                                            } catch (Throwable e) {
                                                settled = new Failure(e);
                                            }
                                            if (settled instanceof Failure) {
                                                settled = null;
                                            }
                                            InetAddress afterSettle = (InetAddress) settled;
                                            if (afterSettle == null) {
                                                // The lookup is re-read only if it has completed;
                                                // otherwise it is treated as still pending.
                                                if (viaLocalHost.isDone()) {
                                                    afterSettle = (InetAddress) viaLocalHost.get();
                                                } else {
                                                    afterSettle = null;
                                                }
                                            }
                                            if (afterSettle != null) {
                                                Number port2 = ServerDiscoveryKt.probeServerPort(activity, afterSettle);
                                                if (port2 != null) {
                                                    ScanFound found = new ScanFound(ServerDiscoveryKt.buildServerUrl(activity, "telrano.local", port2.intValue()), afterSettle);
                                                    outcome = new Pair(found, afterSettle);
                                                    break search;
                                                }
                                                // A local address with no answering port marks the
                                                // local lookup finished, so it is not probed again.
                                                localHostDone = true;
                                            }
                                        }
                                        // The mDNS URL uses the numeric host address, and a null
                                        // host address becomes an empty host string.
                                        Number port3 = ServerDiscoveryKt.probeServerPort(activity, mdnsAddress);
                                        if (port3 != null) {
                                            String hostAddress = mdnsAddress.getHostAddress();
                                            ScanFound found = new ScanFound(ServerDiscoveryKt.buildServerUrl(activity,
                                                    hostAddress == null ? "" : hostAddress, port3.intValue()), mdnsAddress);
                                            outcome = new Pair(found, mdnsAddress);
                                            break search;
                                        }
                                    }
                                    // Reached when mDNS returned null or its probe found no port;
                                    // either way it is not checked again.
                                    mdnsDone = true;
                                }
                                // The short sleep keeps the polling loop from spinning while the
                                // futures are pending.
                                Thread.sleep(20L);
                            }
                            // Reached on timeout or once both lookups are done with no server:
                            // there is no result, only the fallback address, which may be null.
                            outcome = new Pair(null, fallbackAddress);
                        }
                    } finally {
                        pool.shutdownNow();
                    }
                    ScanFound server = (ScanFound) outcome.first;
                    // The address is handed back through holder even when no server was found.
                    holder.element = (InetAddress) outcome.second;
                    if (server != null) {
                        // Only the first stored server is kept: the loop stops as soon as the slot
                        // is non-null, whether this task or another one filled it.
                        while (!result2.compareAndSet(null, server) && result2.get() == null) {
                        }
                    }
                    return;
                }
                default: {
                    WebView view = (WebView) extra;
                    String url = (String) value;
                    MainActivity activity = this.activity;
                    // Resets showingError and loads the URL into the given WebView, but only while
                    // the activity is still alive.
                    if (!activity.isDestroyed()) {
                        activity.showingError = false;
                        view.loadUrl(url);
                    }
                    return;
                }
            }
        } catch (Throwable e) {
            // Lets checked exceptions from Future.get and Thread.sleep leave run unchanged, even
            // though Runnable.run declares none.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is; the RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
