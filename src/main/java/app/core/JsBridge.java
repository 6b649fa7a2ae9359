/*
 * Exposes methods to the WebView's JavaScript and carries each call into the activity: HTTP
 * requests to the server, notifications, saving and sharing files, theme, speech, voice-channel
 * control and server status. Every method except saveFailed first checks that the activity's
 * serverAddress is non-null and equal to its currentUrl; otherwise it does nothing, returns "{}"
 * (serverInfo) or posts a failure message (saveFile, shareFile). UI work is posted to the
 * activity's mainHandler, run through runOnUiThread or posted to the WebView. HTTP requests run on
 * the API client's executor and answer back through a WebHttpCallback tagged with the caller's
 * request id.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.telrano.app.AlertService;
import com.telrano.app.MainActivity;
import com.telrano.app.R;
import com.telrano.app.ServerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.MapsKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import app.util.Failure;

/** Ponte JavaScript do WebView; só atende quando o endereço do servidor coincide com a URL atual. */
public final class JsBridge {
    public final MainActivity activity;
    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }
    /**
     * Posts the activity's action code 5 to the main thread, only while the loaded page is the
     * server address.
     */
    @JavascriptInterface
    public final void exitApp() {
        MainActivity mainActivity = this.activity;
        String text = mainActivity.serverAddress;
        if (text != null) {
            String url = mainActivity.currentUrl;
            if (url != null) {
                // Exact string-equality gate: the call takes effect only while currentUrl equals
                // serverAddress, so any other page loaded in the WebView gets no effect.
                if (text.equals(url)) {
                    Handler handler = mainActivity.mainHandler;
                    ActionTask callable = new ActionTask(5, mainActivity);
                    handler.post(callable);
                }
            }
        }
    }
    /**
     * Builds requestUrl from the server base URL, the path and the query object, then queues the
     * request on the API client's executor; the result goes to WebHttpCallback with requestId so
     * the page can match replies to calls. A null serverUrl or a path not starting with '/' drops
     * the call with no reply.
     */
    @JavascriptInterface
    public final void http(int requestId, String method, String path, String query, String body) {
        MainActivity mainActivity = this.activity;
        String text = mainActivity.serverAddress;
        if (text != null) {
            String url = mainActivity.currentUrl;
            if (url != null) {
                if (text.equals(url)) {
                    String baseUrl = mainActivity.serverUrl;
                    if (baseUrl != null) {
                        if (path.startsWith("/")) {
                            // parâmetros da consulta: objeto JSON -> mapa de strings (vazio se inválido)
                            Object result;
                            try {
                                // A null query is treated as an empty object; malformed JSON
                                // throws and is caught below, so the request still goes out, only
                                // without parameters.
                                JSONObject jsonObject = new JSONObject(query == null ? "{}" : query);
                                Iterator<String> keys = jsonObject.keys();
                                LinkedHashMap linkedHashMap = new LinkedHashMap();
                                for (Iterator iterator = SequencesKt.asSequence(keys).iterator(); iterator.hasNext();) {
                                    Object key = iterator.next();
                                    // optString renders each value as text, so numbers, booleans
                                    // or nested objects arrive as their string form.
                                    linkedHashMap.put(key, jsonObject.optString((String) key));
                                }
                                result = linkedHashMap;
                            } catch (Throwable ex) {
                                result = new Failure(ex);
                            }
                            // A parse failure gives an empty map instead of aborting the request.
                            Map map = (Map) (result instanceof Failure ? MapsKt.emptyMap() : result);
                            SecureHttpClient apiClient = mainActivity.getApiClient();
                            StringBuilder queryString = new StringBuilder();
                            for (Object key : map.keySet()) {
                                // Keys and values are percent-encoded; the first pair gets '?' and
                                // later ones '&'. Example: {"a":"1 2","b":"x"} becomes
                                // ?a=1%202&b=x, in the order JSONObject yielded the keys, which
                                // the LinkedHashMap keeps.
                                queryString.append(queryString.length() == 0 ? '?' : '&').append(Uri.encode((String) key)).append('=').append(Uri.encode((String) map.get(key)));
                            }
                            // Trailing slashes on the base are stripped so base "host/" plus path
                            // "/x" gives "host/x", not "host//x".
                            String requestUrl = StringsKt.trimEnd(baseUrl, '/') + path + queryString;
                            byte[] bytes = null;
                            if (body != null) {
                                Charset charset = Charsets.UTF_8;
                                // The body is sent as UTF-8 bytes; a null body stays null.
                                bytes = body.getBytes(charset);
                            }
                            // No extra headers are passed (empty map); this call returns at once
                            // and the reply arrives later through the callback.
                            apiClient.executor.execute(new HttpRequestTask(apiClient, method, requestUrl, MapsKt.emptyMap(), bytes, new WebHttpCallback(requestId, mainActivity)));
                        }
                    }
                }
            }
        }
    }
    /**
     * Posts a notification titled with text on the "chamados" channel, but only for text of at
     * most 200 characters and only while the activity is not resumed, so nothing shows while the
     * user is already in the app.
     */
    @JavascriptInterface
    public final void notifyCall(String text) {
        MainActivity mainActivity = this.activity;
        String address = mainActivity.serverAddress;
        if (address != null) {
            String url = mainActivity.currentUrl;
            if (url != null) {
                if (address.equals(url)) {
                    if (text.length() <= 200) {
                        if (mainActivity.resumed) {
                            return;
                        }
                        // Makes sure the channels exist before a notification is built for the
                        // "chamados" channel.
                        ServerDiscoveryKt.createNotificationChannels(mainActivity);
                        // Tapping reopens MainActivity with SINGLE_TOP, reusing an instance
                        // already at the top of the stack; auto-cancel removes the notification on
                        // tap.
                        Notification.Builder builder = new Notification.Builder(mainActivity, "chamados").setSmallIcon(R.drawable.ic_notification).setColor(-4046580).setContentTitle(text).setCategory(Notification.CATEGORY_MESSAGE).setContentIntent(PendingIntent.getActivity(mainActivity, 0, new Intent(mainActivity, (Class<?>) MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)).setAutoCancel(true);
                        Notification notification = builder.build();
                        try {
                            NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(NotificationManager.class);
                            // AlertService.serviceId is read then bumped, so each call here posts
                            // under a new id and does not replace an earlier notification.
                            int notificationId = AlertService.serviceId;
                            AlertService.serviceId = notificationId + 1;
                            notificationManager.notify(notificationId, notification);
                        } catch (Throwable throwable) {
                            // falha ao notificar é ignorada
                        }
                    }
                }
            }
        }
    }
    /**
     * Posts the activity's action code 3 to the main thread when the page reports it is ready.
     */
    @JavascriptInterface
    public final void pageReady() {
        MainActivity mainActivity = this.activity;
        String text = mainActivity.serverAddress;
        if (text != null) {
            String url = mainActivity.currentUrl;
            if (url != null) {
                if (text.equals(url)) {
                    Handler handler = mainActivity.mainHandler;
                    ActionTask callable = new ActionTask(3, mainActivity);
                    handler.post(callable);
                }
            }
        }
    }
    /**
     * Shows the download-failed message; it is the only method here that runs without the address
     * check.
     */
    @JavascriptInterface
    public final void saveFailed() {
        MainActivity mainActivity = this.activity;
        String string = mainActivity.getString(R.string.download_failed);
        ServerDiscoveryKt.postMessage(mainActivity, string);
    }
    /**
     * Decodes a base64 data URL and writes it to Downloads: through MediaStore on Android 10 (Q)
     * and above, otherwise into the app-specific external Downloads directory. Success posts
     * download_saved with the name, and a PDF stored through MediaStore is then opened in a
     * viewer; a failed gate, an oversized input or any Exception posts download_failed.
     */
    @JavascriptInterface
    public final void saveFile(String name, String mimeType, String dataUrl) {
        MainActivity mainActivity = this.activity;
        String text = mainActivity.serverAddress;
        if (text != null) {
            String url = mainActivity.currentUrl;
            if (url != null) {
                if (text.equals(url)) {
                    // Inputs longer than 20971520 characters are refused before decoding.
                    if (dataUrl.length() <= 20971520) {
                        // Characters not allowed in file names (backslash, slash, colon, asterisk,
                        // question mark, double quote, angle brackets, pipe) become '_'; e.g.
                        // a/b:c.pdf becomes a_b_c.pdf.
                        name = Pattern.compile("[\\\\/:*?\"<>|]").matcher(name).replaceAll("_");
                        int i = 0;
                        // Looks for the first non-blank character; if there is none, the name is
                        // empty or all blank and falls back to "download".
                        while (i < name.length()) {
                            char ch = name.charAt(i);
                            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                                break;
                            }
                            i++;
                        }
                        if (i >= name.length()) {
                            name = "download";
                        }
                        try {
                            // Only the text after the first comma is decoded, so
                            // "data:x;base64,QUJD" decodes "QUJD"; with no comma the whole string
                            // is decoded. Invalid base64 throws IllegalArgumentException, caught
                            // below.
                            byte[] decoded = Base64.decode(StringsKt.substringAfter(dataUrl, ',', dataUrl), 0);
                            Uri uri = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("_display_name", name);
                                contentValues.put("mime_type", mimeType);
                                // insert creates the Downloads entry and returns its content uri;
                                // a null uri becomes an IOException so it reaches the shared
                                // failure path.
                                uri = mainActivity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                                if (uri == null) {
                                    throw new IOException("insert falhou");
                                }
                                OutputStream outputStream = mainActivity.getContentResolver().openOutputStream(uri);
                                if (outputStream == null) {
                                    throw new IOException("stream indisponível");
                                }
                                OutputStream scopeCurrent = outputStream;
                                // On a write error the stream is closed with that error kept as
                                // the primary one and then rethrown; on success it is closed
                                // normally.
                                try {
                                    scopeCurrent.write(decoded);
                                } catch (Throwable t) {
                                    ServerDiscoveryKt.closeFinally(scopeCurrent, t);
                                    throw t;
                                }
                                scopeCurrent.close();
                            } else {
                                // Below Q the file goes to the app-specific external Downloads
                                // directory, replacing any file of the same name, and uri stays
                                // null.
                                File file = new File(mainActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
                                OutputStream scopeCurrent2 = new FileOutputStream(file);
                                try {
                                    scopeCurrent2.write(decoded);
                                } catch (Throwable t) {
                                    ServerDiscoveryKt.closeFinally(scopeCurrent2, t);
                                    throw t;
                                }
                                scopeCurrent2.close();
                            }
                            String string = mainActivity.getString(R.string.download_saved, new Object[]{name});
                            ServerDiscoveryKt.postMessage(mainActivity, string);
                            // The viewer opens only for PDFs written through MediaStore, because
                            // the pre-Q branch leaves uri null.
                            if (mimeType.equals("application/pdf") && uri != null) {
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // READ_URI_PERMISSION lets the viewer open the content uri; the
                                // launch is done on the UI thread.
                                mainActivity.runOnUiThread(new ActivityLauncher(mainActivity, viewIntent, 1));
                            }
                            return;
                        } catch (Exception unused) {
                            String failedMessage = mainActivity.getString(R.string.download_failed);
                            ServerDiscoveryKt.postMessage(mainActivity, failedMessage);
                            return;
                        }
                    }
                }
            }
        }
        // Reached when the gate or the size check fails.
        String failedMessage = mainActivity.getString(R.string.download_failed);
        ServerDiscoveryKt.postMessage(mainActivity, failedMessage);
    }
    /**
     * Returns JSON text to the page synchronously: {"servidor":false} when the server is off;
     * otherwise also "rodando" and "ip", the first IPv4 address on ServerService.interfaceName or
     * JSON null. A failed gate returns "{}".
     */
    @JavascriptInterface
    public final String serverInfo() throws JSONException {
        String address = this.activity.serverAddress;
        if (address != null) {
            String url = this.activity.currentUrl;
            if (url != null) {
                if (address.equals(url)) {
                    // "servidor" is set first so an off server answers with that key alone.
                    JSONObject jsonObject = new JSONObject().put("servidor", ServerControl.isServerOn(this.activity));
                    if (!ServerControl.isServerOn(this.activity)) {
                        return jsonObject.toString();
                    }
                    jsonObject.put("rodando", ServerService.running);
                    String interfaceName = ServerService.interfaceName;
                    Object ip;
                    if (interfaceName != null) {
                        // primeiro endereço IPv4 da interface
                        Object hostAddress = null;
                        try {
                            // ServerService.interfaceName is used as a network interface name, and the
                            // first IPv4 address found on it is reported.
                            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
                            if (networkInterface != null) {
                                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                                if (inetAddresses != null) {
                                    ArrayList<InetAddress> addresses = Collections.list(inetAddresses);
                                    InetAddress inetAddress = null;
                                    Iterator<InetAddress> it = addresses.iterator();
                                    while (it.hasNext()) {
                                        InetAddress candidate = it.next();
                                        if (candidate instanceof Inet4Address) {
                                            inetAddress = candidate;
                                            break;
                                        }
                                    }
                                    if (inetAddress != null) {
                                        hostAddress = inetAddress.getHostAddress();
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            // Lookup errors such as SocketException are folded into a Failure so
                            // ip becomes null instead of the call throwing.
                            hostAddress = new Failure(t);
                        }
                        ip = hostAddress instanceof Failure ? null : (String) hostAddress;
                        if (ip == null) {
                            // JSONObject.put with a Java null removes the key, so JSONObject.NULL
                            // keeps "ip" present with a null value.
                            ip = JSONObject.NULL;
                        }
                    } else {
                        ip = JSONObject.NULL;
                    }
                    jsonObject.put("ip", ip);
                    return jsonObject.toString();
                }
            }
        }
        return "{}";
    }
    /**
     * Stores the dark flag in private shared preferences; apply writes in the background, so the
     * call returns before the disk write finishes.
     */
    @JavascriptInterface
    public final void setTheme(boolean dark) {
        MainActivity mainActivity = this.activity;
        String text = mainActivity.serverAddress;
        if (text != null) {
            String url = mainActivity.currentUrl;
            if (url != null) {
                if (text.equals(url)) {
                    mainActivity.getSharedPreferences("telrano", Context.MODE_PRIVATE).edit().putBoolean("dark", dark).apply();
                }
            }
        }
    }
    /**
     * Decodes a base64 data URL into a MediaStore Images entry and launches an ACTION_SEND intent
     * carrying its uri and the given text. Below Q it hands the whole call to saveFile, so the
     * data is saved instead of shared. A blank name falls back to "imagem"; a failed gate, an
     * oversized input or any Exception posts share_failed.
     */
    @JavascriptInterface
    public final void shareFile(String name, String mimeType, String dataUrl, String text) {
        MainActivity mainActivity = this.activity;
        String address = mainActivity.serverAddress;
        if (address != null) {
            String url = mainActivity.currentUrl;
            if (url != null) {
                if (address.equals(url)) {
                    if (dataUrl.length() <= 20971520) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            // saveFile repeats the gate and size check and reports with download
                            // messages, not share_failed.
                            saveFile(name, mimeType, dataUrl);
                            return;
                        }
                        // Same name cleaning as saveFile, with "imagem" as the fallback for an
                        // empty or blank name.
                        name = Pattern.compile("[\\\\/:*?\"<>|]").matcher(name).replaceAll("_");
                        int i = 0;
                        while (true) {
                            if (i >= name.length()) {
                                name = "imagem";
                                break;
                            } else {
                                char ch = name.charAt(i);
                                if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                                    break;
                                } else {
                                    i++;
                                }
                            }
                        }
                        try {
                            byte[] decoded = Base64.decode(StringsKt.substringAfter(dataUrl, ',', dataUrl), 0);
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("_display_name", name);
                            contentValues.put("mime_type", mimeType);
                            // Shared files are stored under Pictures/Telrano so the receiving app
                            // gets a MediaStore uri.
                            contentValues.put("relative_path", Environment.DIRECTORY_PICTURES + "/Telrano");
                            // The entry goes into the Images collection whatever mimeType is
                            // passed.
                            Uri uri = mainActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            if (uri == null) {
                                throw new IOException("insert falhou");
                            }
                            OutputStream outputStream = mainActivity.getContentResolver().openOutputStream(uri);
                            if (outputStream == null) {
                                throw new IOException("stream indisponível");
                            }
                            OutputStream scopeCurrent = outputStream;
                            try {
                                scopeCurrent.write(decoded);
                            } catch (Throwable t) {
                                ServerDiscoveryKt.closeFinally(scopeCurrent, t);
                                throw t;
                            }
                            scopeCurrent.close();
                            // FLAG_GRANT_READ_URI_PERMISSION is the flag the receiver needs
                            // to read the stream.
                            Intent shareIntent = new Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, text).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Handler handler = mainActivity.mainHandler;
                            // Posted through mainHandler so the activity launch happens on the
                            // main thread.
                            handler.post(new ActivityLauncher(mainActivity, shareIntent, 0));
                            return;
                        } catch (Exception unused) {
                            String string = mainActivity.getString(R.string.share_failed);
                            ServerDiscoveryKt.postMessage(mainActivity, string);
                            return;
                        }
                    }
                }
            }
        }
        // Reached when the gate fails or the data URL is over the size cap.
        String failedMessage = mainActivity.getString(R.string.share_failed);
        ServerDiscoveryKt.postMessage(mainActivity, failedMessage);
    }
    /**
     * Text over 200 characters is ignored; accepted text is handed to ServerTask code 7 on the UI
     * thread.
     */
    @JavascriptInterface
    public final void speak(String text) {
        MainActivity mainActivity = this.activity;
        String address = mainActivity.serverAddress;
        if (address != null) {
            String url = mainActivity.currentUrl;
            if (url != null) {
                if (address.equals(url)) {
                    if (text.length() <= 200) {
                        mainActivity.runOnUiThread(new ServerTask(mainActivity, text, 7));
                    }
                }
            }
        }
    }
    /**
     * Posts the activity's action code 4 to the main thread.
     */
    @JavascriptInterface
    public final void stopServer() {
        MainActivity mainActivity = this.activity;
        String text = mainActivity.serverAddress;
        if (text != null) {
            String url = mainActivity.currentUrl;
            if (url != null) {
                if (text.equals(url)) {
                    Handler handler = mainActivity.mainHandler;
                    ActionTask callable = new ActionTask(4, mainActivity);
                    handler.post(callable);
                }
            }
        }
    }
    /**
     * Stops the voice client held in sessionHolder.
     */
    @JavascriptInterface
    public final void vozDesligar() {
        MainActivity mainActivity = this.activity;
        String text = mainActivity.serverAddress;
        if (text != null) {
            String url = mainActivity.currentUrl;
            if (url != null) {
                if (text.equals(url)) {
                    ((VoiceClient) mainActivity.sessionHolder.getValue()).stop();
                }
            }
        }
    }
    /**
     * Turning talk off needs no permission; turning it on needs RECORD_AUDIO. Without it, action
     * code 2 is posted to the main thread, the page gets {"ev":"mic","erro":<mic_permission text>}
     * through ServerTask code 6, and setTalking(true) is not called.
     */
    @JavascriptInterface
    public final void vozFalar(boolean talking) throws JSONException {
        MainActivity mainActivity = this.activity;
        String text = mainActivity.serverAddress;
        if (text != null) {
            String url = mainActivity.currentUrl;
            if (url != null) {
                if (text.equals(url)) {
                    if (!talking) {
                        ((VoiceClient) mainActivity.sessionHolder.getValue()).setTalking(false);
                        return;
                    }
                    // checkSelfPermission returns 0 (PERMISSION_GRANTED) when held; any other
                    // value is treated as missing.
                    if (mainActivity.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                        Handler handler = mainActivity.mainHandler;
                        ActionTask callable = new ActionTask(2, mainActivity);
                        handler.post(callable);
                        String string = new JSONObject().put("ev", "mic").put("erro", mainActivity.getString(R.string.mic_permission)).toString();
                        // Posted to the WebView so the event reaches the page on the UI thread.
                        mainActivity.getWebView().post(new ServerTask(mainActivity, string, 6));
                        return;
                    }
                    ((VoiceClient) mainActivity.sessionHolder.getValue()).setTalking(true);
                }
            }
        }
    }
    /**
     * Starts a receive thread for token unless the client is already running with the same token;
     * tokens over 64 characters are ignored.
     */
    @JavascriptInterface
    public final void vozLigar(String token) {
        MainActivity mainActivity = this.activity;
        String text = mainActivity.serverAddress;
        if (text != null) {
            String url = mainActivity.currentUrl;
            if (url != null) {
                if (text.equals(url)) {
                    if (token.length() <= 64) {
                        VoiceClient voiceClient = (VoiceClient) mainActivity.sessionHolder.getValue();
                        // Locking the client makes check-and-restart one step, so two calls here
                        // with the same token cannot both start a thread.
                        synchronized (voiceClient) {
                            if (!voiceClient.running || !token.equals(voiceClient.token)) {
                                // Any earlier session is stopped before the new token and running
                                // flag are set.
                                voiceClient.stop();
                                voiceClient.token = token;
                                voiceClient.running = true;
                                Thread thread = new Thread(new RadioRunnable(voiceClient, 1), "telrano-radio");
                                // Daemon, so this thread does not keep the process's JVM alive on
                                // its own.
                                thread.setDaemon(true);
                                thread.start();
                                voiceClient.receiveThread = thread;
                            }
                        }
                    }
                }
            }
        }
    }
}
