/*
 * Writes and reads the files that record which client files a release directory should hold, and
 * builds the pointer text that names the release. write builds a checksum listing and a marker
 * from the manifest's client file list. read parses the marker back into a map from file name to
 * blob, for comparison with what is on disk.
 */
package com.zaltalix.launcher.update;

import com.zaltalix.launcher.core.Fs;
import com.zaltalix.launcher.core.Hashes;
import com.zaltalix.launcher.core.Manifest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Marks a release directory as a verified extraction and lists its expected contents. */
public final class ReleaseMarker {

    /** The hidden release-provenance marker. */
    public static final String FILE = ".hn-release";

    /** Standard `sha256sum` listing for the same files (CRLF for Windows tools). */
    public static final String SUMS = "SHA256SUMS.txt";

    private ReleaseMarker() {}

    /** Expected file set for an existing release, or empty if the marker is missing, too large or corrupt. */
    public static Map<String, Manifest.Blob> read(Path releaseDir) {
        Map<String, Manifest.Blob> entries = new TreeMap<>();
        Path file = releaseDir.resolve(FILE);
        try {
            // 256L << 10 is 256 KiB; a marker that is larger than that, or is not a regular file,
            // yields an empty map without being read.
            if (!Files.isRegularFile(file) || Files.size(file) > 256L << 10) return entries;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // Splitting into at most three parts keeps spaces inside file names; each line
                // holds a hash, a size and a name, the order write uses.
                String[] parts = line.split(" ", 3);
                // Comment lines, short lines and lines without a valid hash are skipped one at a
                // time, while an unreadable file or a bad size number empties the whole map.
                if (line.startsWith("#") || parts.length != 3 || !Hashes.SHA256.matcher(parts[0]).matches())
                    continue;
                entries.put(parts[2], new Manifest.Blob(parts[0], Long.parseLong(parts[1])));
            }
        } catch (IOException | NumberFormatException ignored) {
            entries.clear(); // partial marker is not authoritative
        }
        return entries;
    }

    /** The pointer file naming the release, client version and runtime, with CRLF line endings. */
    public static String pointer(Manifest manifest) {
        Manifest.Client client = manifest.client();
        // Both libraries and asset.build carry the client release value.
        return "format=1\r\n"
                + "libraries=" + client.release() + "\r\n"
                + "asset.build=" + client.release() + "\r\n"
                + "client.version=" + client.version() + "\r\n"
                + "launcher.runtime=" + manifest.runtime().id() + "\r\n";
    }

    /** Writes the sums listing, then the marker, both sorted by file name. */
    public static void write(Path releaseDir, Manifest.Client client) throws IOException {
        StringBuilder marker = new StringBuilder(
                "# ZALTALIX launcher: verified contents of " + client.release() + '\n');
        StringBuilder sums = new StringBuilder();
        // Sorting by name means the same client file list always produces byte-identical files.
        client.files().stream().sorted((a, b) -> a.name().compareTo(b.name())).forEach(file -> {
            marker.append(file.blob().sha256()).append(' ')
                    .append(file.blob().size()).append(' ')
                    .append(file.name()).append('\n');
            // The listing uses upper-case hashes and two spaces before each name, in the sha256sum
            // style, while the marker keeps hashes as given and separates fields with single
            // spaces.
            sums.append(file.blob().sha256().toUpperCase(Locale.ROOT))
                    .append("  ").append(file.name()).append("\r\n");
        });
        Fs.writeAtomic(releaseDir.resolve(SUMS), sums.toString().getBytes(StandardCharsets.US_ASCII));
        // The marker is written after the listing, so a marker on disk means the listing was
        // written first.
        Fs.writeAtomic(releaseDir.resolve(FILE), marker.toString());
    }
}
