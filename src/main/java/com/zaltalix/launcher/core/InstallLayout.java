/*
 * Where everything the launcher installs and keeps lies, under one root folder: the launcher's
 * own state, logs and downloads, the Java runtimes, the client's release folders with their
 * pointer and settings files, and the game cache. For a player the root is the per-user data
 * folder that the bootstrap uses too, so both write their logs to the same place.
 */
package com.zaltalix.launcher.core;

import com.zaltalix.launcher.boot.Platform;

import java.nio.file.Path;

/** The folders and files of one installation. */
public record InstallLayout(Path root) {

    public static InstallLayout forCurrentUser() {
        return new InstallLayout(Platform.dataDirectory());
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    /** The file's name plus ".sig", beside it. */
    public static Path signatureOf(Path file) {
        return file.resolveSibling(file.getFileName() + ".sig");
    }

    public Path launcherDir() { return root.resolve("launcher"); }

    /** Held while a launcher runs, so a second one can tell. */
    public Path lockFile() { return launcherDir().resolve("launcher.lock"); }

    public Path logsDir() { return launcherDir().resolve("logs"); }

    public Path settingsFile() { return launcherDir().resolve("settings.properties"); }

    /** The highest manifest sequence accepted. */
    public Path stateFile() { return launcherDir().resolve("state.properties"); }

    public Path downloadsDir() { return launcherDir().resolve("downloads"); }

    public Path versionsDir() { return launcherDir().resolve("versions"); }

    /** One file per launcher build, named by its hash. */
    public Path launcherJar(String sha256) { return versionsDir().resolve(sha256 + ".jar"); }

    public Path latestManifest() { return launcherDir().resolve("latest-manifest.json"); }

    public Path installedManifest() { return launcherDir().resolve("installed-manifest.json"); }

    public Path runtimesDir() { return root.resolve("runtimes"); }

    public Path runtimeDir(String id) { return runtimesDir().resolve(id); }

    /** The client's working folder; each release folder lies directly in it. */
    public Path clientDir() { return root.resolve("client"); }

    public Path releaseDir(String name) { return clientDir().resolve(name); }

    /** The pointer naming the active release. */
    public Path clientRelease() { return clientDir().resolve("client-release.properties"); }

    public Path previousClientRelease() { return clientDir().resolve("previous-client-release.properties"); }

    /** The client settings that ClientProperties renders. */
    public Path clientProperties() { return clientDir().resolve("client.properties"); }

    public Path cacheDir() { return root.resolve("cache"); }

    /** The installed cache version, alone, as the client's cache installer writes it. */
    public Path cacheVersionFile() { return cacheDir().resolve("version.txt"); }
}
