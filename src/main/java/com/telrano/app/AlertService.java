/*
 * Keeps the app alive as a foreground service for alerts. It posts an ongoing notification on the
 * "servico" channel that reopens MainActivity, and holds a partial wake lock and a Wi-Fi lock from
 * start until destroy. Starting the service again re-posts the notification but reuses the locks
 * it already holds. Returning START_NOT_STICKY means the system does not recreate the service
 * after killing it.
 */
package com.telrano.app;

import app.core.ForegroundHelper;
import app.core.ServerDiscoveryKt;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import kotlin.jvm.internal.Intrinsics;

public final class AlertService extends Service {
    static final int SERVICE_ID = 1;
    public static int serviceId = 100;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        WifiManager.WifiLock usadoWifi;
        PowerManager.WakeLock usado = wakeLock;
        // A lock is released only if it is still held, because releasing an unheld lock throws.
        if (usado != null) {
            if (!usado.isHeld()) {
                usado = null;
            }
            if (usado != null) usado.release();
        }
        WifiManager.WifiLock lock = wifiLock;
        if (lock != null) {
            if (lock.isHeld()) usadoWifi = lock;
            else usadoWifi = null;
            if (usadoWifi != null) usadoWifi.release();
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        ServerDiscoveryKt.createNotificationChannels(this);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, "servico").setSmallIcon(R.drawable.ic_notification).setColor(-4046580).setContentTitle(getString(R.string.service_title)).setContentText(getString(R.string.service_text)).setContentIntent(pendingIntent).setOngoing(true).build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");

        // From Android 14 the foreground start goes through ForegroundHelper. Older versions call
        // startForeground directly with SERVICE_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundHelper.startAlertForeground(this, notification);
        } else {
            startForeground(SERVICE_ID, notification);
        }

        // The null checks mean repeated start commands acquire each lock only once.
        if (wakeLock == null) {
            PowerManager p = getSystemService(PowerManager.class);
            PowerManager.WakeLock w = p.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "telrano:chamados");
            w.acquire();
            wakeLock = w;
        }
        if (wifiLock == null) {
            // Low-latency Wi-Fi mode exists only from Android 10. Earlier versions fall back to
            // high-performance mode.
            int modo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WifiManager.class);
            WifiManager.WifiLock l = wm.createWifiLock(modo, "telrano:chamados");
            l.acquire();
            wifiLock = l;
        }
        return 2;
    }
}
