package app.text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The text encoding that the app reads and writes: UTF-8.
 */
public final class Charsets {
    public static final Charset utf8 = StandardCharsets.UTF_8;
    public static final Charset charset = utf8;

    private Charsets() {
    }
}
