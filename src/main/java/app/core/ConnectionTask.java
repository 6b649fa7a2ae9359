/*
 * Runs one of three jobs chosen by kind. Kind 0 applies a server search result to the activity.
 * Kind 1 accepts connections on a server socket and hands each socket to the bridge's executor as
 * a new kind 2 task, so each request runs separately from the accept loop. Any other kind serves
 * one connection of a line-based printer protocol: a JSON line carrying a token and an action,
 * optionally followed by raw bytes, then one text reply before the socket closes.
 */
package app.core;

import android.net.Uri;
import android.os.SystemClock;
import android.widget.TextView;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import app.util.Failure;

import com.telrano.app.MainActivity;
import com.telrano.app.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;

public final class ConnectionTask implements Runnable {
    public final int kind;
    /**
     * owner and payload depend on kind: an activity and a SearchResult for 0, a ServerSocket and a
     * PrinterBridge for 1, and a PrinterBridge and a Socket otherwise.
     */
    public final Object owner;
    public final Object payload;

    public ConnectionTask(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        try {
            switch (kind) {
                case 0: {
                    MainActivity activity = (MainActivity) this.owner;
                    SearchResult result = (SearchResult) this.payload;
                    if (activity.isDestroyed()) {
                        return;
                    }
                    if (result instanceof ScanFound) {
                        ScanFound found = (ScanFound) result;
                        // The found server is kept as pending while a kind 2 ServerTask checks its
                        // URL.
                        activity.pendingServer = found;
                        TextView textView = activity.loadingText;
                        if (textView != null) {
                            textView.setText(R.string.loading_connecting);
                            TextView stepView = activity.loadingStep;
                            if (stepView != null) {
                                stepView.setText(Uri.parse(found.url).getHost());
                                activity.currentUrl = Uri.parse(found.url).getHost();
                                // The connect deadline is five seconds of uptime from now; for
                                // example, uptime 120000 gives 125000.
                                activity.connectDeadline = SystemClock.uptimeMillis() + 5000;
                                activity.serverUrl = found.url;
                                String url = found.url;
                                Intrinsics.checkNotNullParameter(url, "url");
                                activity.executor.execute(new ServerTask(activity, url, 2));
                                return;
                            }
                            // Reached only if the loading views were never set; the call throws,
                            // so the throw null after it never runs.
                            Intrinsics.throwUninitializedPropertyAccessException("loadingStep");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("loadingText");
                        throw null;
                    } else if (result instanceof UnreachableResult) {
                        String string = activity.getString(R.string.error_unreachable, ((UnreachableResult) result).address);
                        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                        ServerDiscoveryKt.showErrorState(activity, string);
                        return;
                    } else if (result instanceof ScanNotFound) {
                        // The not-found case shows the search report and also offers the server
                        // dialog, unlike the unreachable case.
                        String string2 = activity.getString(R.string.error_not_found, ((ScanNotFound) result).report);
                        Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                        ServerDiscoveryKt.showErrorState(activity, string2);
                        ServerDiscoveryKt.showServerOfferDialog(activity);
                        return;
                    } else {
                        // Any other SearchResult subtype throws here.
                        throw new NoWhenBranchMatchedException();
                    }
                }
                case 1: {
                    ServerSocket server = (ServerSocket) this.owner;
                    PrinterBridge bridge = (PrinterBridge) this.payload;
                    // Loops until the socket is closed; a failed accept, such as the one thrown
                    // when the socket is closed elsewhere, ends the loop by returning.
                    while (!server.isClosed()) {
                        Object accepted;
                        try {
                            accepted = server.accept();
                        } catch (Throwable e) {
                            accepted = new Failure(e);
                        }
                        if (accepted instanceof Failure) {
                            accepted = null;
                        }
                        Socket socket = (Socket) accepted;
                        if (socket == null) {
                            return;
                        }
                        bridge.executor.execute(new ConnectionTask(bridge, socket, 2));
                    }
                    return;
                }
                default: {
                    PrinterBridge bridge2 = (PrinterBridge) this.owner;
                    Socket socket2 = (Socket) this.payload;
                    try {
                        // A 60-second read timeout limits how long a silent client can hold this
                        // task.
                        socket2.setSoTimeout(60000);
                        InputStream input = socket2.getInputStream();
                        OutputStream output = socket2.getOutputStream();
                        String reply;
                        try {
                            Intrinsics.checkNotNull(input);
                            JSONObject json = new JSONObject(PrinterBridge.readLine(input));
                            // The token must match the bridge's token exactly before any action
                            // runs; optString gives an empty string when the key is missing.
                            if (!Intrinsics.areEqual(json.optString("token"), bridge2.token)) {
                                throw new IllegalStateException("token inválido");
                            }
                            String action = json.optString("acao");
                            if (Intrinsics.areEqual(action, "listar")) {
                                reply = bridge2.listDevices().toString();
                            } else if (Intrinsics.areEqual(action, "imprimir")) {
                                // Size must be from 1 to 2097152 bytes (2 MiB); a missing or
                                // non-numeric tamanho reads as 0 and is rejected.
                                int size = json.optInt("tamanho");
                                if (size <= 0 || size > 2097152) {
                                    throw new IllegalStateException("tamanho inválido");
                                }
                                byte[] payloadBytes = new byte[size];
                                int offset = 0;
                                // read may return fewer bytes than asked, so the loop continues
                                // from the offset; for example, size 1000 may arrive as 600 and
                                // then 400. End of stream before size bytes is an error.
                                while (offset < size) {
                                    int read = input.read(payloadBytes, offset, size - offset);
                                    if (read < 0) {
                                        throw new IllegalStateException("dados incompletos");
                                    }
                                    offset += read;
                                }
                                String transport = json.optString("conexao");
                                Intrinsics.checkNotNullExpressionValue(transport, "optString(...)");
                                String address = json.optString("endereco");
                                Intrinsics.checkNotNullExpressionValue(address, "optString(...)");
                                // Sends the payload using the request's conexao and endereco
                                // values.
                                bridge2.sendData(transport, address, payloadBytes);
                                reply = "ok";
                            } else {
                                throw new IllegalStateException("ação desconhecida");
                            }
                        } catch (Exception ex) {
                            bridge2.log.invokeAdapted("[impressoras] " + ex.getMessage());
                            String msg = ex.getMessage();
                            if (msg == null) {
                                msg = ex.getClass().getSimpleName();
                            }
                            reply = "erro: " + msg;
                        }
                        Intrinsics.checkNotNull(reply);
                        // The reply is plain UTF-8 with no trailing newline, and closing the
                        // socket afterwards marks its end.
                        byte[] bytes = reply.getBytes(Charsets.UTF_8);
                        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                        output.write(bytes);
                        output.flush();
                    } catch (Throwable e) {
                        // On any throwable, closeFinally is given the socket and the error before
                        // the error is rethrown; on success the socket is closed below.
                        ServerDiscoveryKt.closeFinally(socket2, e);
                        throw e;
                    }
                    socket2.close();
                    return;
                }
            }
        } catch (Throwable e) {
            // Lets checked exceptions from the socket streams leave run unchanged.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
