/*
 * Contract for placing verified blobs into a store directory. A Factory opens one instance per
 * directory, install places a blob under a target path, and close releases the instance.
 */
package com.zaltalix.launcher.update;

import java.io.IOException;
import java.nio.file.Path;

/** Makes verified blobs available in a store. */
public interface CacheActivator extends AutoCloseable {
    boolean usable(Path dir) throws IOException;

    void recover(Path dir) throws IOException;

    void install(Path source, String sha256, Path target, String version) throws IOException;

    @Override
    void close() throws IOException;

    /** Opens an activator for a particular store. */
    @FunctionalInterface
    interface Factory {
        CacheActivator open(Path dir) throws IOException;
    }
}
