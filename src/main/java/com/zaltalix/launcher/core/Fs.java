/*
 * File operations the installer and the release tool build on: atomic writes through a temporary
 * sibling, a replacing move, a non-replacing rename that fails while files are in use, putting a
 * staged tree in place of one renamed aside, a best-effort tree delete, and resolving a relative path that must stay inside a root folder.
 */
package com.zaltalix.launcher.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.UUID;

/** Atomic writes, moves and deletes. */
public final class Fs {

    private Fs() {}

    public static void writeAtomic(Path target, String text) throws IOException {
        writeAtomic(target, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a temporary sibling, then moves it onto the target in one step. */
    public static void writeAtomic(Path target, byte[] bytes) throws IOException {
        Path parent = target.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        Path temp = parent.resolve("." + target.getFileName() + ".tmp-" + UUID.randomUUID());
        try {
            Files.write(temp, bytes);
            replace(temp, target);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /** Moves source onto target, replacing it; atomic where the file system allows. */
    public static void replace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException notAtomic) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Moves without replacing anything; fails when the target exists or a file is in use. */
    public static void rename(Path from, Path to) throws IOException {
        Files.move(from, to);
    }

    /**
     * Renames staging to target, where old (or null) holds the tree renamed aside from target. If
     * the rename fails, old goes back to target; otherwise old is deleted.
     */
    public static void swapIn(Path staging, Path target, Path old) throws IOException {
        try {
            rename(staging, target);
        } catch (IOException failed) {
            if (old != null) rename(old, target);
            throw failed;
        }
        if (old != null) deleteTree(old);
    }

    /** Deletes a file or a folder tree as far as it can; true when nothing is left. */
    public static boolean deleteTree(Path root) {
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException e) {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException e) {
                    delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {
            // What could not be walked is reported by the check below.
        }
        return !Files.exists(root, LinkOption.NOFOLLOW_LINKS);
    }

    private static void delete(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // Best effort: the caller learns from deleteTree's result.
        }
    }

    /** root.resolve(relative), normalized; refused when it leaves root. */
    public static Path within(Path root, String relative) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        Path path = base.resolve(relative).normalize();
        if (!path.startsWith(base)) {
            throw new IOException("Path " + relative + " leaves " + root);
        }
        return path;
    }
}
