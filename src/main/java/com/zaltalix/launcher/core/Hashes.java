/*
 * SHA-256 of files as lowercase hex, and the check that a file has the size and hash a manifest
 * names. A mismatch is an IntegrityException, so callers can tell damaged data from a missing
 * file or a failed read, which stay plain IOExceptions.
 */
package com.zaltalix.launcher.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Pattern;

/** SHA-256 hashing and verification of files. */
public final class Hashes {

    /** A SHA-256 as written in blob names and markers: 64 lowercase hex digits. */
    public static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    private Hashes() {}

    public static String sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /** Throws IntegrityException when the file's size or hash differs; the size is checked first. */
    public static void verify(Path file, String sha256, long size) throws IOException {
        long actual = Files.size(file);
        if (actual != size) {
            throw new IntegrityException(file.getFileName() + " is " + actual + " bytes, expected " + size);
        }
        String hash = sha256(file);
        if (!hash.equalsIgnoreCase(sha256)) {
            throw new IntegrityException(file.getFileName() + " has SHA-256 " + hash + ", expected " + sha256);
        }
    }

    /** A file's contents are not what was expected. */
    public static class IntegrityException extends IOException {
        public IntegrityException(String message) {
            super(message);
        }
    }
}
