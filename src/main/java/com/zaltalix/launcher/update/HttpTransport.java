/*
 * Implements Transport with the JDK HTTP client for two kinds of request. get reads a small,
 * size-capped body into memory, and open starts a stream for large downloads that can resume from
 * an offset. Both build their request through request, which rejects URLs that UrlPolicy refuses
 * and sets the user agent. Both send through send, which turns a thread interrupt into an
 * InterruptedIOException. Redirects are followed automatically, and unexpected statuses become
 * HttpStatusException.
 */
package com.zaltalix.launcher.update;

import com.zaltalix.launcher.core.UrlPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/** Transport over the JDK HTTP client; every requested URL must pass {@link UrlPolicy}. */
public final class HttpTransport implements Transport {
    /**
     * The connect timeout applies to every request. The per-request timeouts bound the wait for
     * the response.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration SMALL_TIMEOUT = Duration.ofSeconds(20);
    private static final Duration HEADERS_TIMEOUT = Duration.ofSeconds(30);

    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final String userAgent;

    public HttpTransport(String launcherVersion) {
        userAgent = "ZALTALIX-Launcher/" + launcherVersion;
    }

    @Override
    public byte[] get(URI uri, long maxBytes) throws IOException {
        HttpRequest request = request(uri).timeout(SMALL_TIMEOUT)
                .header("Cache-Control", "no-cache").GET().build();
        HttpResponse<InputStream> response = send(request);
        // try-with-resources closes the body even when the status check throws, which releases the
        // connection.
        try (InputStream in = response.body()) {
            if (response.statusCode() != 200) {
                throw new HttpStatusException(uri, response.statusCode());
            }
            // Reading one byte past the limit detects an oversized body without reading all of it.
            // With maxBytes 4096, at most 4097 bytes are read, and a 4097-byte result throws. The
            // Integer.MAX_VALUE - 8 bound keeps the cast within int range and below the largest
            // array size.
            byte[] body = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, maxBytes + 1));
            if (body.length > maxBytes) {
                throw new IOException(uri + " is larger than " + maxBytes + " bytes");
            }
            return body;
        }
    }

    @Override
    public Response open(URI uri, long offset) throws IOException {
        HttpRequest.Builder builder = request(uri).timeout(HEADERS_TIMEOUT).GET();
        // A positive offset asks the server to resume from that byte. The server may answer 206
        // with a Content-Range, or 200 with the whole body. Both are returned with the status, so
        // the caller can tell which it got.
        if (offset > 0) {
            builder.header("Range", "bytes=" + offset + "-");
        }
        HttpResponse<InputStream> response = send(builder.build());
        int status = response.statusCode();
        if (status != 200 && status != 206) {
            // The unread body is closed here, otherwise the connection stays held.
            response.body().close();
            throw new HttpStatusException(uri, status);
        }
        // -1 marks a missing Content-Length, and range is null when no Content-Range header was
        // sent.
        long length = response.headers().firstValueAsLong("Content-Length").orElse(-1);
        String range = response.headers().firstValue("Content-Range").orElse(null);
        return new Response(status, length, range, response.body());
    }

    private HttpRequest.Builder request(URI uri) {
        // This throws an unchecked exception, not an IOException, so callers that catch only
        // IOException do not catch it.
        if (!UrlPolicy.isAllowed(uri.toString())) {
            throw new IllegalArgumentException("Refusing insecure URL " + uri);
        }
        return HttpRequest.newBuilder(uri).header("User-Agent", userAgent);
    }

    private HttpResponse<InputStream> send(HttpRequest request) throws IOException {
        try {
            return client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets code further up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted");
        }
    }
}
