/*
 * Promotes the alert and server services to the foreground with the special-use type, each under
 * its own notification id (1 and 10), so the two notifications stay distinct.
 */
package app.core;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.telrano.app.AlertService;
import com.telrano.app.ServerService;

public abstract class ForegroundHelper {
    public static void startAlertForeground(AlertService service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public static void startServerForeground(ServerService service, Notification notification) {
        service.startForeground(10, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
