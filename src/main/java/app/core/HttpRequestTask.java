package app.core;

import java.util.Map;

import kotlin.jvm.functions.Function2;

/**
 * Performs an HTTP request through the shared client and hands either the response or the failure to the callback.
 */
public final class HttpRequestTask implements Runnable {

    public final SecureHttpClient client;
    public final String method;
    public final String url;
    public final Map<String, String> headers;
    public final byte[] body;
    public final Function2 callback;

    /**
     * @param client   shared HTTP client
     * @param method   HTTP method of the request
     * @param url      endpoint address of the request
     * @param headers  HTTP headers sent with the request
     * @param body     request payload, or null
     * @param callback receives the response or the exception
     */
    public HttpRequestTask(SecureHttpClient client, String method, String url, Map<String, String> headers, byte[] body, Function2 callback) {
        this.client = client;
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Object response;
        Object error;
        try {
            // On success the callback gets the response and a null exception.
            response = client.execute(method, url, headers, body);
            error = null;
        } catch (Exception e) {
            response = null;
            error = e;
        }
        // On failure the callback gets a null response and the exception.
        callback.invoke(response, error);
    }
}
