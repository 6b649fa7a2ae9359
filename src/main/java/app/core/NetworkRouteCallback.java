/*
 * Watches link changes for the server service and records the interface name and IPv4 default
 * gateway of the current network in the file "rota" under the data folder. onLinkPropertiesChanged
 * also stores the Network on the service and the interface name in a static field. onLost clears
 * both and deletes the file, but only for the network stored last. Write failures go to the shared
 * log and are not thrown.
 */
package app.core;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import app.util.Failure;
import app.util.ResultKt;
import com.telrano.app.ServerService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.List;

public final class NetworkRouteCallback extends ConnectivityManager.NetworkCallback {
    public final ServerService service;

    public NetworkRouteCallback(ServerService serverService) {
        this.service = serverService;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        Object outcome;
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(linkProperties, "lp");
        String interfaceName = linkProperties.getInterfaceName();
        // A link with no interface name or no addresses is ignored, and the previous record stays
        // as it was.
        if (interfaceName == null) {
            return;
        }
        List<LinkAddress> list = linkProperties.getLinkAddresses();
        Intrinsics.checkNotNullExpressionValue(list, "getLinkAddresses(...)");
        if (list.isEmpty()) {
            return;
        }
        // Only networks that carry an IPv4 address are recorded
        boolean hasIpv4 = false;
        for (LinkAddress linkAddress : list) {
            if (linkAddress.getAddress() instanceof Inet4Address) {
                hasIpv4 = true;
                break;
            }
        }
        if (!hasIpv4) {
            return;
        }
        List<RouteInfo> routes = linkProperties.getRoutes();
        Intrinsics.checkNotNullExpressionValue(routes, "getRoutes(...)");
        RouteInfo defaultRoute = null;
        for (RouteInfo route : routes) {
            // Only a default route whose gateway is IPv4 counts, and the first match in route
            // order wins.
            if (route.isDefaultRoute() && route.getGateway() instanceof Inet4Address) {
                defaultRoute = route;
                break;
            }
        }
        InetAddress gateway;
        String hostAddress;
        if (defaultRoute == null || (gateway = defaultRoute.getGateway()) == null
                || (hostAddress = gateway.getHostAddress()) == null) {
            hostAddress = "0.0.0.0";
        }
        // These fields are set before the file is written, so they change even when the write
        // fails.
        this.service.network = network;
        ServerService.interfaceName = interfaceName;
        String str = interfaceName + " " + hostAddress + "\n";
        File dir = ServerControl.dataFile(this.service);
        dir.mkdirs();
        File file = new File(dir, ".rota.tmp");
        // Write to a temporary file first, then move it into place
        try {
            Charset charset = Charsets.UTF_8;
            Intrinsics.checkNotNullParameter(str, "text");
            Intrinsics.checkNotNullParameter(charset, "charset");
            FileOutputStream stream = new FileOutputStream(file);
            try {
                ServerDiscoveryKt.writeText(stream, str, charset);
            } catch (Throwable e) {
                // On a write error the stream is closed with that error attached, then the error
                // is rethrown to the outer catch.
                ServerDiscoveryKt.closeFinally(stream, e);
                throw e;
            }
            stream.close();
            // The file is renamed to "rota" only after its content is written and the stream
            // closed. On success, outcome holds the boolean returned by renameTo.
            outcome = file.renameTo(new File(dir, "rota"));
        } catch (Throwable e) {
            // Opening, writing and closing errors all end up here as a Failure, which
            // exceptionOrNull below turns back into the Throwable.
            outcome = new Failure(e);
        }
        Throwable error = ResultKt.exceptionOrNull(outcome);
        if (error == null) {
            return;
        }
        ServerControl.appendLog(ServerService.control, "[android] rota: " + error.getMessage());
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        // Losing any other network is ignored, so a secondary network dropping does not erase the
        // current network's record.
        if (network.equals(this.service.network)) {
            this.service.network = null;
            ServerService.interfaceName = null;
            File file = ServerControl.dataFile(this.service);
            new File(file, "rota").delete();
        }
    }
}
