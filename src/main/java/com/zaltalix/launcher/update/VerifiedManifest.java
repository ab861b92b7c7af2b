/*
 * Wraps a parsed manifest together with the exact signed bytes and signature, so it can be saved
 * and later reloaded and verified again. verify is the only way to build one: it checks the key,
 * the size and the signature before parsing. load reads a saved pair back through verify and turns
 * every failure into empty.
 */
package com.zaltalix.launcher.update;

import com.zaltalix.launcher.core.Fs;
import com.zaltalix.launcher.core.InstallLayout;
import com.zaltalix.launcher.core.Manifest;
import com.zaltalix.launcher.core.Signatures;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Optional;

/**
 * A manifest whose signature has already been checked.
 *
 * <p>Copies stored on disk are read back through {@link #load} and verified again
 * before being trusted, exactly like a fresh download.
 */
public final class VerifiedManifest {

    /**
     * Limits applied before a saved file is read; verify also rejects larger JSON from any source.
     */
    public static final int MAX_MANIFEST_BYTES = 1048576;
    public static final int MAX_SIGNATURE_BYTES = 4096;

    private final Manifest manifest;
    /**
     * Kept so save writes the signed bytes unchanged; writing the parsed manifest back out could
     * differ and break the signature.
     */
    private final byte[] json;
    private final String signature;

    private VerifiedManifest(Manifest manifest, byte[] json, String signature) {
        this.manifest = manifest;
        this.json = json;
        this.signature = signature;
    }

    public Manifest manifest() {
        return manifest;
    }

    /**
     * @param json       the exact bytes that were signed
     * @param signature  the signature over {@code json}
     * @param publicKey  the pinned release key, or {@code null}
     * @throws ManifestException if the key is missing, the manifest is too large, the
     *                           signature is bad, or the document is malformed — the
     *                           message is user-facing
     */
    public static VerifiedManifest verify(byte[] json, String signature, PublicKey publicKey)
            throws ManifestException {
        // Without a pinned key nothing can be trusted, so every manifest is refused rather than
        // accepted unsigned.
        if (publicKey == null) {
            throw new ManifestException("This launcher was built without a release key; it cannot trust any update.");
        }
        if (json.length > MAX_MANIFEST_BYTES) {
            throw new ManifestException("Manifest is too large.");
        }
        // The signature is checked over the raw bytes before parsing, so unsigned input never
        // reaches the parser.
        if (!Signatures.verify(publicKey, json, signature)) {
            throw new ManifestException("The release manifest signature is invalid. The download may have been tampered with.");
        }
        try {
            // The bytes are cloned so later changes to the caller's array can't alter what save
            // writes; parse errors become a user-facing ManifestException.
            return new VerifiedManifest(Manifest.parse(json), json.clone(), signature.strip());
        } catch (IllegalArgumentException invalid) {
            throw new ManifestException("The release manifest is invalid: " + invalid.getMessage());
        }
    }

    public void save(Path file) throws IOException {
        // Both files are written atomically; the signature goes beside the manifest at
        // InstallLayout.signatureOf with a trailing newline.
        Fs.writeAtomic(file, json);
        Fs.writeAtomic(InstallLayout.signatureOf(file), signature + "\n");
    }

    /** Absent when anything is off: never throws, never trusts partial data. */
    public static Optional<VerifiedManifest> load(Path file, PublicKey publicKey) {
        try {
            Path sig = InstallLayout.signatureOf(file);
            if (!Files.isRegularFile(file) || !Files.isRegularFile(sig)) {
                return Optional.empty();
            }
            // Sizes are checked before reading, so an oversized file is never loaded into memory.
            if (Files.size(file) > MAX_MANIFEST_BYTES || Files.size(sig) > MAX_SIGNATURE_BYTES) {
                return Optional.empty();
            }
            return Optional.of(verify(Files.readAllBytes(file),
                    Files.readString(sig, StandardCharsets.US_ASCII), publicKey));
        } catch (IOException | ManifestException unusable) {
            // Any read or verification failure gives empty, so callers treat a damaged copy the
            // same as a missing one.
            return Optional.empty();
        }
    }

    public static final class ManifestException extends Exception {
        public ManifestException(String message) {
            super(message);
        }
    }
}
