/*
 * The settings a launcher build carries on its class path: its version, the site and manifest
 * addresses from zaltalix/launcher.properties, and the release public key it trusts from
 * zaltalix/release-public.key. A build without a key gets a null key, which makes every manifest
 * refused; load itself never throws.
 */
package com.zaltalix.launcher.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Properties;
import java.util.logging.Logger;

/** The build's version, addresses and release key. */
public record LauncherConfig(String version, URI siteUrl, URI manifestUrl, PublicKey publicKey) {

    private static final Logger LOG = Logger.getLogger(LauncherConfig.class.getName());

    public static LauncherConfig load() {
        Properties p = new Properties();
        try (InputStream in = LauncherConfig.class.getResourceAsStream("/zaltalix/launcher.properties")) {
            if (in != null) {
                p.load(in);
            }
        } catch (IOException | IllegalArgumentException e) {
            LOG.warning("Could not read launcher.properties: " + e);
        }
        return new LauncherConfig(p.getProperty("version", "0").strip(), uri(p, "siteUrl"),
                uri(p, "manifestUrl"), readPublicKey());
    }

    private static URI uri(Properties p, String key) {
        try {
            return URI.create(p.getProperty(key, "").strip());
        } catch (IllegalArgumentException e) {
            LOG.warning("launcher.properties has a bad " + key + ": " + e.getMessage());
            return URI.create("");
        }
    }

    private static PublicKey readPublicKey() {
        try (InputStream in = LauncherConfig.class.getResourceAsStream("/zaltalix/release-public.key")) {
            if (in == null) {
                LOG.warning("This launcher was built without release-public.key");
                return null;
            }
            return Signatures.decodePublic(new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        } catch (IOException | IllegalArgumentException e) {
            LOG.warning("Could not read release-public.key: " + e.getMessage());
            return null;
        }
    }
}
