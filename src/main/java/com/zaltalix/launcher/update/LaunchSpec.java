/*
 * Turns a manifest and the player's settings into the exact client command line. The manifest's
 * JVM arguments are copied, except those the launcher sets itself (heap size, profile and software
 * renderer), which are then appended with the launcher's values. The classpath is the release name
 * plus a wildcard, resolved against the client directory that becomes the working directory.
 */
package com.zaltalix.launcher.update;

import com.zaltalix.launcher.core.InstallLayout;
import com.zaltalix.launcher.core.Manifest;
import com.zaltalix.launcher.core.Settings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The command, working directory and heap budget used to start the installed client. */
public record LaunchSpec(Path workingDirectory, List<String> command, int heapMb) {

    public static LaunchSpec of(InstallLayout layout, Manifest manifest, Settings settings, boolean windows) {
        // The short form uses the manifest's managed runtime and imposes no machine cap.
        return of(layout, manifest, settings, windows, layout.runtimeDir(manifest.runtime().id()),
                Integer.MAX_VALUE);
    }

    /** @param heapCapMb the largest heap this machine allows, in MiB. */
    public static LaunchSpec of(InstallLayout layout, Manifest manifest, Settings settings,
            boolean windows, Path javaHome, int heapCapMb) {
        // The player's requested heap, capped by the machine and never below 1 GiB.
        int heapMb = Math.max(Memory.MIN_HEAP_MB, Math.min(settings.memoryGb() * 1024, heapCapMb));
        List<String> command = new ArrayList<>();
        command.add(JavaRuntime.executable(javaHome, windows, true).toString());
        for (String arg : manifest.client().jvmArgs()) {
            // Dropping these keeps each such flag single and leaves the values appended below in
            // sole effect.
            if (arg.startsWith("-Xmx")
                    || arg.startsWith("-Dharmonnect.client.profile=")
                    || arg.startsWith("-Dharmonnect.software=")) continue;
            command.add(arg);
        }
        // Example: 8 GB requested with a 6,144 MiB cap gives 6144, written as -Xmx6g. A cap of
        // 5,888 gives -Xmx5888m.
        command.add(heapMb % 1024 == 0 ? "-Xmx" + (heapMb / 1024) + "g" : "-Xmx" + heapMb + "m");
        command.add("-Dharmonnect.client.profile=production");
        if (settings.softwareRenderer()) {
            command.add("-Dharmonnect.software=true");
        }
        command.add("-cp");
        // The directory wildcard puts every JAR in the release directory on the classpath.
        command.add(manifest.client().release() + (windows ? "\\*" : "/*"));
        command.add(manifest.client().mainClass());
        // The command is copied into an immutable list, so the spec cannot change through the
        // builder list.
        return new LaunchSpec(layout.clientDir(), List.copyOf(command), heapMb);
    }
}
