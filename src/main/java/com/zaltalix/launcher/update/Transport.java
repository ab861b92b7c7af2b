/*
 * Abstraction over fetching remote content, either as a whole byte array with a size cap or as a
 * stream with its status and length details. It also defines an exception that carries the HTTP
 * status of a failed request.
 */
package com.zaltalix.launcher.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/** Fetches remote content; an interface so the verification chain can be tested without a network. */
public interface Transport {

    /** Fetches at most `maxBytes`. */
    byte[] get(URI url, long maxBytes) throws IOException;

    /** Streamed variant for large downloads. The caller closes the {@link Response#body()}. */
    Response open(URI url, long offset) throws IOException;

    /** `contentRange` is the raw `Content-Range` header. */
    record Response(
            int status, long contentLength, String contentRange, InputStream body) {}

    /** An endpoint answered with a non-success status; the code lets callers classify the failure. */
    final class HttpStatusException extends IOException {

        private final int status;

        public HttpStatusException(URI url, int status) {
            // The status is kept in a field as well as in the message, so callers can branch on it
            // without parsing text.
            super("HTTP " + status + " from " + url);
            this.status = status;
        }

        /** The HTTP status the endpoint answered. */
        public int status() {
            return status;
        }
    }
}
