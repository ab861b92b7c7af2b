/*
 * The one rule for every address the launcher fetches or opens: https with a host, or plain http
 * to a loopback host only, the same rule JavaProvisioner applies to the Java download, so that a
 * server on this machine can stand in for the real one.
 */
package com.zaltalix.launcher.core;

import com.zaltalix.launcher.boot.Net;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Which addresses the launcher may fetch or hand to the browser. */
public final class UrlPolicy {

    private UrlPolicy() {}

    public static boolean isAllowed(String url) {
        return parse(url) != null;
    }

    /** The URI to hand to Desktop.browse when the address is allowed, else null. */
    public static URI browsable(String url) {
        return parse(url);
    }

    private static URI parse(String url) {
        if (url == null) {
            return null;
        }
        try {
            URI uri = new URI(url.strip());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (uri.getHost() == null) {
                return null;
            }
            boolean allowed = scheme.equals("https")
                    || (scheme.equals("http") && Net.isLoopback(uri.toURL()));
            return allowed ? uri : null;
        } catch (URISyntaxException | IllegalArgumentException | java.net.MalformedURLException e) {
            return null;
        }
    }
}
