package com.zaltalix.launcher.update;

import java.nio.file.Path;
import java.util.Map;

/** What is installed, as read from disk: see {@link Inspector}. */
public record InstallSnapshot(
        /** SHA-256 of each verified client file &#8594; where it is. */
        Map<String, Path> localFiles,
        /** Is the manifest's release directory marked, complete and free of extra jars? */
        boolean releaseComplete,
        boolean pointerCurrent,
        boolean propertiesCurrent,
        boolean runtimeReady,
        /** The installed cache version, or null when none is recorded. */
        String cacheVersion,
        /** Is the cache on disk usable, as judged by the client's cache installer?
         *  Null when no client jar is available or the check failed. */
        Boolean cacheUsable,
        /** Is the launcher jar named by the manifest present and verified? */
        boolean launcherJarPresent) {}
