/*
 * The bootstrap's two HTTP GETs over HttpURLConnection, which an old Java has: getText reads a
 * small UTF-8 answer into memory, and download streams a file to disk while reporting progress
 * and polling for cancellation. Both demand a 200 answer, stop with an IOException once the body
 * passes its cap, and write one log line per request. isLoopback tells whether a URL points at
 * this computer, which is the only place plain http is accepted.
 */
package com.zaltalix.launcher.boot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/** Size-capped HTTP GETs for the bootstrap. */
public final class Net {

    /** Download progress and the player's cancel, polled while bytes arrive. */
    public interface Progress {
        void bytes(long done, long total);

        boolean cancelled();
    }

    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    private final BootLog log;

    /** The windows flag is taken for the caller's convenience; nothing here depends on it. */
    public Net(boolean windows, BootLog log) {
        this.log = log;
    }

    /** The UTF-8 body of a 200 answer, at most maxBytes long. */
    public String getText(URL url, int maxBytes) throws IOException {
        log.line("GET " + url);
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                if (body.size() + n > maxBytes) {
                    throw new IOException(url.getHost() + " answered with more than " + maxBytes + " bytes");
                }
                body.write(buf, 0, n);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /**
     * Streams a 200 answer into target, reporting (done, expected) after every chunk. Stops with
     * an IOException past maxBytes or once progress says the player cancelled.
     */
    public void download(URL url, Path target, long maxBytes, long expected, Progress progress)
            throws IOException {
        log.line("Downloading " + url);
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream(); OutputStream out = Files.newOutputStream(target)) {
            byte[] buf = new byte[1 << 16];
            long done = 0;
            int n;
            while (true) {
                if (progress.cancelled()) throw new IOException("The download was cancelled");
                n = in.read(buf);
                if (n < 0) break;
                done += n;
                if (done > maxBytes) {
                    throw new IOException("The download is larger than " + maxBytes + " bytes");
                }
                out.write(buf, 0, n);
                progress.bytes(done, expected);
            }
        } finally {
            c.disconnect();
        }
    }

    /** A connected GET that answered 200; any other status is an IOException. */
    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        c.setReadTimeout(READ_TIMEOUT_MILLIS);
        c.setRequestMethod("GET");
        int status = c.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new IOException(url.getHost() + " answered HTTP " + status);
        }
        return c;
    }

    /** Host localhost, 127.0.0.0/8 or [::1]; decided from the text alone, without DNS. */
    public static boolean isLoopback(URL url) {
        String host = url.getHost().toLowerCase(Locale.ROOT);
        return host.equals("localhost") || host.equals("[::1]")
                || host.matches("127\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");
    }
}
