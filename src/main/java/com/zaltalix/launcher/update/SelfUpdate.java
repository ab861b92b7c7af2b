/*
 * Decides whether a newer launcher jar is cached and, if so, runs its main method in this JVM
 * through a separate class loader. newerJar reloads the latest stored manifest, requires its
 * launcher version to be strictly newer than the running one, and accepts the jar only if it
 * matches the manifest's digest and no .bad file sits beside it. tryDelegate starts that jar, and
 * if starting fails it writes the .bad file so later launches skip it.
 */
package com.zaltalix.launcher.update;

import com.zaltalix.launcher.core.Fs;
import com.zaltalix.launcher.core.InstallLayout;
import com.zaltalix.launcher.core.LauncherConfig;
import com.zaltalix.launcher.core.Manifest;
import com.zaltalix.launcher.core.Versions;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands control to a newer launcher that the updater authenticated and installed. A jar that does
 * not start is remembered beside it, and later launches use the bundled launcher instead.
 */
public final class SelfUpdate {

    /** Prevents two launcher generations from updating each other. */
    public static final String DELEGATED_FLAG = "--delegated";

    private static final Logger LOG = Logger.getLogger(SelfUpdate.class.getName());

    private SelfUpdate() {}

    /**
     * The cached launcher jar named by the latest verified manifest, if it is newer than this
     * launcher, verifies, and has not failed before.
     */
    public static Optional<Path> newerJar(LauncherConfig config, InstallLayout layout) {
        Optional<VerifiedManifest> latest = VerifiedManifest.load(layout.latestManifest(), config.publicKey());
        if (latest.isEmpty()) return Optional.empty();
        Manifest.Launcher launcher = latest.get().manifest().launcher();
        // Equal or older versions return empty, so a launcher never delegates to its own version.
        if (Versions.compare(launcher.version(), config.version()) <= 0) return Optional.empty();

        // The jar path is keyed by its SHA-256, so each release gets its own file and its own .bad
        // marker.
        Path jar = layout.launcherJar(launcher.jar().sha256());
        if (Files.exists(badMarker(jar)) || !Inspector.verifies(jar, launcher.jar())) return Optional.empty();
        return Optional.of(jar);
    }

    /** Starts the newer launcher when one is installed, current, verified, and has not failed before. */
    public static boolean tryDelegate(
            LauncherConfig config, InstallLayout layout, String[] args) {
        Optional<Path> jar = newerJar(config, layout);
        if (jar.isEmpty()) return false;
        URLClassLoader loader = null;
        try {
            // The parent is the platform class loader rather than this launcher's, so the newer
            // jar's classes are not resolved against the bundled launcher's copies.
            loader = new URLClassLoader(
                    "hn-launcher",
                    new URL[]{jar.get().toUri().toURL()},
                    ClassLoader.getPlatformClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            // The flag goes before the original arguments: for example, [a, b] becomes
            // [--delegated, a, b].
            String[] forwarded = new String[args.length + 1];
            forwarded[0] = DELEGATED_FLAG;
            System.arraycopy(args, 0, forwarded, 1, args.length);
            // main runs synchronously on this thread; true is returned only once it returns
            // without throwing.
            Class.forName("com.zaltalix.launcher.Main", true, loader)
                    .getMethod("main", String[].class).invoke(null, (Object) forwarded);
            return true;
        } catch (ReflectiveOperationException | LinkageError | IOException | RuntimeException failed) {
            // An exception thrown inside the newer main arrives wrapped in
            // InvocationTargetException, so its cause is what gets logged and recorded.
            Throwable cause = failed instanceof InvocationTargetException ite
                    ? ite.getCause() : failed;
            LOG.log(Level.SEVERE, "Updated launcher " + jar.get().getFileName()
                    + " failed to start; using the bundled one", cause);
            // Restores this launcher's context class loader, so the bundled launcher does not keep
            // running with the failed jar's loader.
            Thread.currentThread().setContextClassLoader(SelfUpdate.class.getClassLoader());
            try {
                // Closing the failed jar's loader releases its file.
                if (loader != null) loader.close();
            } catch (IOException ignored) {
                // The jar then stays open until the launcher exits.
            }
            try {
                // The file holds the cause's text, but newerJar only checks whether it exists.
                Fs.writeAtomic(badMarker(jar.get()), String.valueOf(cause));
            } catch (IOException ignored) {
                // Without the marker, the jar is tried again on the next start.
            }
            return false;
        }
    }

    private static Path badMarker(Path jar) {
        return jar.resolveSibling(jar.getFileName() + ".bad");
    }
}
