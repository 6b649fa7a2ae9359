package app.core;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Performs an HTTP GET through the shared client.
 */
public final class HttpGetTask implements Callable<HttpResponse> {

    public final SecureHttpClient client;
    public final String url;
    public final Map<String, String> headers;

    /**
     * @param client  shared HTTP client
     * @param url     endpoint address to fetch
     * @param headers HTTP headers sent with the request
     */
    public HttpGetTask(SecureHttpClient client, String url, Map<String, String> headers) {
        this.client = client;
        this.url = url;
        this.headers = headers;
    }

    @Override
    public final HttpResponse call() throws IOException, InterruptedException {
        // The request is sent with no body. Failures from execute reach whoever takes the
        // result of call().
        return client.execute("GET", url, headers, null);
    }
}
