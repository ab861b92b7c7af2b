/*
 * Stand-in for the game client's cache installer, which the launcher loads by reflection from
 * azura-client-1.0.jar (see ClientCacheInstaller). It checks a cache archive's SHA-256, unpacks it
 * into a folder beside the cache, writes version.txt there and swaps that folder into place.
 * Only JDK types appear in its methods, since it is loaded with the platform loader as parent.
 */
package org.necrotic.client.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class CacheInstaller {
    private static final String VERSION_FILE = "version.txt";

    private CacheInstaller() {
    }

    /** The cache is usable when its folder and its version file are there. */
    public static boolean usable(Path cacheDir) {
        return Files.isDirectory(cacheDir) && Files.isRegularFile(cacheDir.resolve(VERSION_FILE));
    }

    /** Removes the temporary and old folders an interrupted install left beside the cache. */
    public static void recover(Path cacheDir) throws IOException {
        deleteTree(sibling(cacheDir, ".new"));
        deleteTree(sibling(cacheDir, ".old"));
    }

    public static void install(Path archive, String sha256, Path cacheDir, String version) throws IOException {
        String actual = sha256(archive);
        if (sha256 == null || !actual.equalsIgnoreCase(sha256.strip())) {
            throw new IOException("Cache archive " + archive + " has SHA-256 " + actual + ", expected " + sha256);
        }
        Path fresh = sibling(cacheDir, ".new");
        Path old = sibling(cacheDir, ".old");
        recover(cacheDir);
        Files.createDirectories(fresh);
        try {
            unzip(archive, fresh);
            Files.writeString(fresh.resolve(VERSION_FILE), version, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            deleteTree(fresh);
            throw e;
        }
        if (Files.exists(cacheDir)) {
            try {
                Files.move(cacheDir, old);
            } catch (IOException e) {
                deleteTree(fresh);
                throw new IOException("Another client may be using the cache in " + cacheDir, e);
            }
        }
        try {
            Files.move(fresh, cacheDir);
        } catch (IOException e) {
            // Put the previous cache back so a failed swap leaves things as they were.
            if (Files.exists(old) && !Files.exists(cacheDir)) {
                Files.move(old, cacheDir);
            }
            throw e;
        }
        deleteTree(old);
    }

    private static void unzip(Path archive, Path into) throws IOException {
        Path root = into.toAbsolutePath().normalize();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("Cache archive entry leaves the cache folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target);
                }
            }
        }
    }

    private static String sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static Path sibling(Path cacheDir, String suffix) {
        Path dir = cacheDir.toAbsolutePath().normalize();
        return dir.resolveSibling(dir.getFileName() + suffix);
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(dir)) {
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path path : paths) {
            Files.deleteIfExists(path);
        }
    }
}
