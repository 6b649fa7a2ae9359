package app.core;

/**
 * The body array is kept as passed, so later changes to it show through this object.
 */
public final class HttpResponse {
    public final int code;
    public final String mime;
    public final byte[] body;

    /**
     * @param code     status code returned by the HTTP request
     * @param mime     response media type returned by the server
     * @param body     response payload bytes
     */
    public HttpResponse(int code, String mime, final byte[] body) {
        this.code = code;
        this.mime = mime;
        this.body = body;
    }

    // Kotlin reads a response as (status, type, body).
    public int component1() {
        return code;
    }

    public String component2() {
        return mime;
    }

    public byte[] component3() {
        return body;
    }
}
