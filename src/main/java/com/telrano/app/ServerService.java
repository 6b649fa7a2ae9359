/*
 * Foreground service that hosts the server. Every start command creates the "servidor" channel and
 * posts an ongoing notification. Only the first start, while no worker thread exists, acquires the
 * wake, Wi-Fi and multicast locks, watches Wi-Fi and Ethernet networks, starts the printer bridge
 * and launches the "servidor" worker thread. onDestroy undoes these steps: it sets stopping, ends
 * the bridge process, interrupts the worker, closes the bridge socket and executor, unregisters
 * the callback, releases the locks and clears running. The static fields are shared by every
 * instance and by other classes.
 */
package com.telrano.app;

import app.core.ForegroundHelper;
import app.core.NetworkRouteCallback;
import app.core.PrinterBridge;
import app.core.ReflectedFunctionRef;
import app.core.ServerControl;
import app.core.WorkerRunnable;
import app.util.Failure;
import app.util.ResultKt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import kotlin.jvm.internal.Intrinsics;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import kotlin.collections.ArrayDeque;
import kotlin.text.StringsKt;

public final class ServerService extends Service {
    public static final ServerControl control = new ServerControl();
    public static final ArrayDeque<String> monitor = new ArrayDeque<>();
    private static final int SERVER_ID = 10;
    public static volatile boolean running = false;
    public static volatile String interfaceName;
    public PowerManager.WakeLock wakeLock;

    public WifiManager.WifiLock wifiLock;
    public WifiManager.MulticastLock multicastLock;
    public NetworkRouteCallback networkCallback;
    public Network network;
    /**
     * Marked volatile so a value written on the main thread in onStartCommand or onDestroy is
     * visible to other threads.
     */
    public volatile boolean stopping;
    public Thread thread;
    public PrinterBridge bridge;
    public volatile Process bridgeProcess;
    public String printerInfo;

    public static String getDeviceName() {
        String processador = "";
        // SOC fields exist only from Android 12. If both are empty, the joined " " trims to "",
        // and the code falls back to Build.HARDWARE. For example, SOC "X" and "Y" give "X Y (maker
        // model)".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String soc = (Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL);
            processador = StringsKt.trim(soc).toString();
        }
        if (processador.length() == 0) processador = Build.HARDWARE;
        String fabricante = Build.MANUFACTURER;
        String modelo = Build.MODEL;
        return processador + " (" + fabricante + " " + modelo + ")";
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        this.stopping = true;
        Process processo = this.bridgeProcess;
        if (processo != null) {
            processo.destroy();
            boolean encerrado;
            try {
                // The process gets 10 seconds to exit after destroy and is then killed forcibly.
                // An interrupt during the wait is rethrown unwrapped.
                encerrado = processo.waitFor(10L, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                throw sneakyThrow(ex);
            }
            if (!encerrado) {
                processo.destroyForcibly();
            }
        }
        Thread worker = this.thread;
        if (worker != null) {
            worker.interrupt();
        }
        this.thread = null;
        PrinterBridge ponte = this.bridge;
        if (ponte != null) {
            // A failure to close the socket is ignored so that teardown still reaches the callback
            // and the locks.
            try {
                ServerSocket socket = ponte.serverSocket;
                if (socket != null) {
                    socket.close();
                }
            } catch (Throwable ignored) {}
            ponte.serverSocket = null;
            ponte.executor.shutdownNow();
        }
        this.bridge = null;
        NetworkRouteCallback cb = this.networkCallback;
        if (cb != null) {
            // Errors are swallowed because unregisterNetworkCallback throws when the callback is
            // no longer registered.
            try {
                getSystemService(ConnectivityManager.class).unregisterNetworkCallback(cb);
            } catch (Throwable ignored) {}
        }
        this.networkCallback = null;
        PowerManager.WakeLock wl = this.wakeLock;
        // The locks are not reference counted, so a single release frees each one. It is attempted
        // only while the lock is held, since releasing an unheld lock throws.
        if (wl != null) {
            if (!wl.isHeld()) {
                wl = null;
            }
            if (wl != null) {
                wl.release();
            }
        }
        WifiManager.WifiLock lk = this.wifiLock;
        if (lk != null) {
            if (!lk.isHeld()) {
                lk = null;
            }
            if (lk != null) {
                lk.release();
            }
        }
        WifiManager.MulticastLock ml = this.multicastLock;
        if (ml != null) {
            if (!ml.isHeld()) {
                ml = null;
            }
            if (ml != null) {
                ml.release();
            }
        }
        running = false;
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel("servidor", getString(R.string.server_channel), NotificationManager.IMPORTANCE_LOW));
        PendingIntent openApp = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, "servidor").setSmallIcon(R.drawable.ic_notification).setColor(-4046580).setContentTitle(getString(R.string.server_notification_title)).setContentIntent(openApp).setOngoing(true).build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundHelper.startServerForeground(this, notification);
        } else {
            startForeground(SERVER_ID, notification);
        }
        // The thread doubles as the started marker. Later start commands only refresh the
        // notification, so locks, the callback and the bridge are never duplicated.
        if (this.thread == null) {
            this.stopping = false;
            PowerManager power = (PowerManager) getSystemService(PowerManager.class);
            PowerManager.WakeLock wl = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "telrano:servidor");
            wl.setReferenceCounted(false);
            wl.acquire();
            this.wakeLock = wl;
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WifiManager.class);
            WifiManager.WifiLock lk = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "telrano:servidor");
            lk.setReferenceCounted(false);
            lk.acquire();
            this.wifiLock = lk;
            WifiManager.MulticastLock ml = wm.createMulticastLock("telrano:mdns");
            ml.setReferenceCounted(false);
            ml.acquire();
            this.multicastLock = ml;
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(ConnectivityManager.class);
            // Multiple transport types match a network on any of them. Removing the INTERNET
            // capability lets local networks without internet access match too.
            NetworkRequest req = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            NetworkRouteCallback cb = new NetworkRouteCallback(this);
            connectivityManager.registerNetworkCallback(req, cb);
            this.networkCallback = cb;

            // The bridge gets a callable bound to control that names its addLog(String) method.
            PrinterBridge novaPonte = new PrinterBridge(this, new ReflectedFunctionRef(control, ServerControl.class, "addLog", "addLog(Ljava/lang/String;)V", 0, 1));
            Object iniciado;
            try {
                // startServer either returns a value or throws. A throw is captured as a Failure
                // so exceptionOrNull can tell the two cases apart.
                iniciado = novaPonte.startServer();
            } catch (Throwable ex) {
                iniciado = new Failure(ex);
            }
            Throwable erro = ResultKt.exceptionOrNull(iniciado);
            if (erro != null) {
                ServerControl.appendLog(control, "[android] ponte das impressoras: " + erro.getMessage());
            }

            // Save instance variables
            this.printerInfo = (String) (iniciado instanceof Failure ? null : iniciado);
            this.bridge = novaPonte;

            Thread worker = new Thread(new WorkerRunnable(1, this), "servidor");
            worker.start();
            this.thread = worker;
        }
        // START_STICKY asks the system to recreate the service after it is killed, and this method
        // then runs again.
        return 1;
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased, so the checked exception is thrown as is. The
        // RuntimeException return type lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
