/*
 * Fetches the manifest and its detached signature over a Transport and checks the signature with
 * the given public key. It then requires that the manifest's sequence is not below the one stored
 * in StateStore, and stores the new sequence. It also derives blob and cache-version URLs from the
 * manifest's location.
 */
package com.zaltalix.launcher.update;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;

/** Downloads the signed manifest, verifies it and refuses one older than the last accepted. */
public final class ManifestService {
    private final Transport transport;
    private final URI manifestUrl;
    private final PublicKey key;
    private final StateStore state;

    public ManifestService(Transport transport, URI manifestUrl, PublicKey key, StateStore state) {
        this.transport = transport;
        this.manifestUrl = manifestUrl;
        this.key = key;
        this.state = state;
    }

    public VerifiedManifest fetch() throws IOException, VerifiedManifest.ManifestException {
        // The manifest is capped at 1 MiB and the signature at 4 KiB.
        byte[] json = transport.get(manifestUrl, VerifiedManifest.MAX_MANIFEST_BYTES);
        byte[] sig = transport.get(URI.create(manifestUrl + ".sig"), VerifiedManifest.MAX_SIGNATURE_BYTES);
        VerifiedManifest verified = VerifiedManifest.verify(json, new String(sig, StandardCharsets.US_ASCII), key);
        // Runs only after the signature verifies, so a manifest that fails verification never
        // touches the stored sequence.
        requireNotRolledBack(verified.manifest().sequence(), state.acceptedSequence());
        // The sequence is stored before any install step, so a later failed install still leaves
        // it raised.
        state.acceptSequence(verified.manifest().sequence());
        return verified;
    }

    static void requireNotRolledBack(long offered, long accepted)
            throws VerifiedManifest.ManifestException {
        // Equal sequences pass, so refetching the same manifest works. Offered 41 after accepted
        // 42 is refused.
        if (offered < accepted) {
            throw new VerifiedManifest.ManifestException("The download server offered an older release ("
                    + "sequence " + offered + ", already installed " + accepted
                    + "). It was refused.");
        }
    }

    public static URI blobUrl(URI manifestUrl, String sha256) {
        // Resolves one level above the manifest's directory: a manifest at
        // .../channel/manifest.json yields .../blobs/<sha256>.
        return manifestUrl.resolve("../blobs/" + sha256);
    }

    public static URI cacheVersionUrl(URI manifestUrl) {
        // Resolves inside the manifest's directory, next to the manifest.
        return manifestUrl.resolve("cache-version.txt");
    }

    public URI manifestUrl() { return manifestUrl; }
}
