/*
 * The client settings file that the launcher writes into the install: the manifest's properties,
 * narrowed to the keys the launcher is allowed to write, plus where the client finds the cache
 * blob and the cache pointer. render gives a sorted, stable text that java.util.Properties reads
 * back, so the installed file can be compared with the wanted one as text.
 */
package com.zaltalix.launcher.core;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/** The client's settings as the launcher writes them. */
public final class ClientProperties {

    /** The cache blob's address. */
    static final String CACHE_URL = "cache.url";
    /** The address of the channel's cache-version.txt. */
    static final String CACHE_VERSION_URL = "cache.version.url";

    /** The client settings the launcher writes. */
    public static final Set<String> ALLOWED = Set.of("client.profile", "server.host", "server.port",
            "website", "hiscores", "store", "vote", "download", "discord", CACHE_URL, CACHE_VERSION_URL);

    private static final Pattern HOST_NAME = Pattern.compile(
            "(?=.{1,253}$)[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");
    private static final Pattern IPV6 = Pattern.compile("[0-9A-Fa-f]{0,4}(:[0-9A-Fa-f]{0,4}){2,7}");

    private ClientProperties() {}

    /** server.host a host name or an IP address, server.port a number from 1 to 65535. */
    public static void requireValidServer(Map<String, String> properties) {
        String host = properties.getOrDefault("server.host", "");
        if (!HOST_NAME.matcher(host).matches() && !IPV6.matcher(host).matches()) {
            throw new IllegalArgumentException("server.host \"" + host + "\" is not a host name or IP address");
        }
        String port = properties.getOrDefault("server.port", "");
        if (!port.matches("\\d{1,5}") || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535) {
            throw new IllegalArgumentException("server.port \"" + port + "\" is not a port from 1 to 65535");
        }
    }

    /** The allowed properties, plus the cache blob's and the cache pointer's addresses. */
    public static Map<String, String> filter(Map<String, String> properties, String cacheUrl,
                                             String cacheVersionUrl) {
        Map<String, String> result = new TreeMap<>();
        properties.forEach((key, value) -> {
            if (ALLOWED.contains(key)) {
                result.put(key, value);
            }
        });
        result.put(CACHE_URL, cacheUrl);
        result.put(CACHE_VERSION_URL, cacheVersionUrl);
        return result;
    }

    /** Sorted key=value lines, escaped as java.util.Properties reads them. */
    public static String render(Map<String, String> properties) {
        StringBuilder text = new StringBuilder("# Written by the ZALTALIX launcher\n");
        new TreeMap<>(properties).forEach((key, value) ->
                text.append(escape(key, true)).append('=').append(escape(value, false)).append('\n'));
        return text.toString();
    }

    private static String escape(String text, boolean key) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\f' -> out.append("\\f");
                case '=', ':', '#', '!' -> out.append(key ? "\\" + c : String.valueOf(c));
                case ' ' -> out.append(key || i == 0 ? "\\ " : " ");
                default -> out.append(c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return out.toString();
    }
}
