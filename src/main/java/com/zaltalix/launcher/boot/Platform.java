/*
 * Names the operating system and processor this process runs on in the Adoptium API's words (os
 * windows, mac or linux; arch x64 or aarch64) and works out the per-user data folder. current()
 * reads os.name and os.arch and refuses anything else with an UnsupportedPlatformException whose
 * message the bootstrap shows the player. dataDirectory() depends on os.name only and never
 * throws, so code that needs only the folder can call it on any platform.
 */
package com.zaltalix.launcher.boot;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/** The os, arch and data folder of this computer, as the bootstrap needs them. */
public final class Platform {

    /** This computer's os or processor has no Java 21 the launcher can provide. */
    public static final class UnsupportedPlatformException extends Exception {
        public UnsupportedPlatformException(String message) {
            super(message);
        }
    }

    /** windows, mac or linux. */
    public final String os;
    /** x64 or aarch64. */
    public final String arch;
    /** The per-user data folder. */
    public final Path dataDir;

    Platform(String os, String arch, Path dataDir) {
        this.os = os;
        this.arch = arch;
        this.dataDir = dataDir;
    }

    public static Platform current() throws UnsupportedPlatformException {
        String osName = System.getProperty("os.name", "");
        String archName = System.getProperty("os.arch", "");
        String os = osOf(osName);
        String a = archName.toLowerCase(Locale.ROOT);
        String arch = a.equals("amd64") || a.equals("x86_64") ? "x64"
                : a.equals("aarch64") || a.equals("arm64") ? "aarch64" : null;
        if (os == null || arch == null) {
            throw new UnsupportedPlatformException("ZALTALIX runs on Windows, macOS and Linux with"
                    + " a 64-bit Intel, AMD or ARM processor. This computer reports " + osName
                    + " on " + archName + ".");
        }
        return new Platform(os, arch, dataDirectory());
    }

    /** windows, mac, linux, or null for any other os name. */
    private static String osOf(String osName) {
        String n = osName.toLowerCase(Locale.ROOT);
        if (n.startsWith("windows")) return "windows";
        if (n.startsWith("mac") || n.startsWith("darwin")) return "mac";
        if (n.startsWith("linux")) return "linux";
        return null;
    }

    /**
     * %LOCALAPPDATA%\ZALTALIX on Windows, ~/Library/Application Support/ZALTALIX on macOS, and
     * $XDG_DATA_HOME/zaltalix (or ~/.local/share/zaltalix) elsewhere.
     */
    public static Path dataDirectory() {
        Path home = Paths.get(System.getProperty("user.home", ""));
        String os = osOf(System.getProperty("os.name", ""));
        if ("windows".equals(os)) {
            // Without LOCALAPPDATA the usual place of that folder is used.
            String local = System.getenv("LOCALAPPDATA");
            Path base = local != null && !local.isEmpty()
                    ? Paths.get(local) : home.resolve("AppData").resolve("Local");
            return base.resolve("ZALTALIX");
        }
        if ("mac".equals(os)) {
            return home.resolve("Library").resolve("Application Support").resolve("ZALTALIX");
        }
        String xdg = System.getenv("XDG_DATA_HOME");
        Path base = xdg != null && !xdg.isEmpty()
                ? Paths.get(xdg) : home.resolve(".local").resolve("share");
        return base.resolve("zaltalix");
    }

    public boolean windows() {
        return "windows".equals(os);
    }

    /** Adoptium's download page for a Temurin 21 JRE for this os and arch. */
    public String temurinPage() {
        return "https://adoptium.net/temurin/releases/?version=" + JavaProvisioner.MAJOR
                + "&package=jre&os=" + os + "&arch=" + arch;
    }

    /** bin/java, or on Windows bin/java.exe, or bin/javaw.exe when windowed. */
    public Path javaExecutable(Path home, boolean windowed) {
        String name = windows() ? (windowed ? "javaw.exe" : "java.exe") : "java";
        return home.resolve("bin").resolve(name);
    }

    /** os-arch, as in the install folder name temurin-21-linux-x64. */
    @Override
    public String toString() {
        return os + "-" + arch;
    }
}
