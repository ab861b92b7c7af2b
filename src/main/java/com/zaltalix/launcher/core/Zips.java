/*
 * Packs a folder into a zip that is the same bytes for the same files (sorted names, fixed
 * times), so one runtime always gives one blob, and unpacks a zip while refusing entries that
 * leave the target folder and stopping past a limit of entries or unpacked bytes.
 */
package com.zaltalix.launcher.core;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Deterministic zipping and bounded, path-safe unzipping. */
public final class Zips {

    /** The time stamped on every entry. */
    private static final LocalDateTime FIXED_TIME = LocalDateTime.of(2000, 1, 1, 0, 0);

    /** The most entries and unpacked bytes an archive may have. */
    public record Limits(int entries, long bytes) {}

    private Zips() {}

    public static void zipDeterministic(Path folder, Path zip) throws IOException {
        List<String> names;
        try (Stream<Path> files = Files.walk(folder)) {
            names = files.filter(Files::isRegularFile)
                    .map(file -> folder.relativize(file).toString().replace('\\', '/'))
                    .sorted()
                    .toList();
        }
        Files.createDirectories(zip.toAbsolutePath().getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (String name : names) {
                ZipEntry entry = new ZipEntry(name);
                entry.setTimeLocal(FIXED_TIME);
                out.putNextEntry(entry);
                Files.copy(folder.resolve(name), out);
                out.closeEntry();
            }
        }
    }

    public static void extract(Path zip, Path target, Limits limits) throws IOException {
        Path root = target.toAbsolutePath().normalize();
        Files.createDirectories(root);
        int entries = 0;
        long bytes = 0;
        byte[] buffer = new byte[64 * 1024];
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (++entries > limits.entries()) {
                    throw new IOException(zip.getFileName() + " has more than " + limits.entries() + " entries");
                }
                Path out = root.resolve(entry.getName().replace('\\', '/')).normalize();
                if (!out.startsWith(root) || out.equals(root)) {
                    throw new IOException("Unsafe path in " + zip.getFileName() + ": " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (OutputStream file = Files.newOutputStream(out)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        bytes += n;
                        if (bytes > limits.bytes()) {
                            throw new IOException(zip.getFileName() + " unpacks to more than " + limits.bytes() + " bytes");
                        }
                        file.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
