/*
 * Decides how the launcher process starts by reading the running Java's major version. When it is
 * at least REQUIRED_JAVA and not forced, control passes to Main through reflection. Otherwise,
 * unless the first argument is a release-tool command, provisionAndRelaunch looks up the platform
 * and opens a BootLog under its data directory. It then asks JavaProvisioner for a ready runtime,
 * or downloads one while a BootWindow shows progress, and starts a new process on it through
 * Relauncher. Every failure ends in BootWindow.showHelp with text from details, and the returned
 * code becomes the process exit status.
 */
package com.zaltalix.launcher;

import com.zaltalix.launcher.boot.BootLog;
import com.zaltalix.launcher.boot.BootWindow;
import com.zaltalix.launcher.boot.JavaProvisioner;
import com.zaltalix.launcher.boot.Platform;
import com.zaltalix.launcher.boot.Relauncher;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The launcher's entry point.
 *
 * <p>If the Java this process started on is new enough, control goes straight
 * to {@link Main}. Otherwise the launcher provides its own Java 21, caches it
 * in the data directory, and relaunches itself on it. When that is not
 * possible, a help dialog points the player at an installer or at Adoptium.
 */
public final class Bootstrap {

    /** The Java release ZALTALIX is compiled for, and the one we provide. */
    static final int REQUIRED_JAVA = 21;

    /** Release-tool commands. These never go through the provisioning path. */
    private static final List<String> RELEASE_COMMANDS =
            Arrays.asList("keygen", "publish", "verify");

    /** Where the help dialog sends someone when no platform could be determined. */
    private static final String JAVA_FALLBACK_PAGE =
            "https://adoptium.net/temurin/releases/?version=" + REQUIRED_JAVA + "&package=jre";

    private Bootstrap() {}

    public static void main(String[] args) throws Throwable {
        // A missing property falls back to "1.0", which javaMajor turns into 0, so an unknown
        // version always counts as unsupported.
        int major = javaMajor(System.getProperty("java.specification.version", "1.0"));
        boolean supported = major >= REQUIRED_JAVA;

        // `-Dzaltalix.bootstrap.force=true` takes the provisioning path even
        // on a Java that could run the launcher directly.
        boolean forced = Boolean.getBoolean("zaltalix.bootstrap.force");

        if (supported && !forced) {
            try {
                // Main is only named as a string here, so it is loaded only on this branch, after
                // the version check has passed.
                Class<?> main = Class.forName("com.zaltalix.launcher.Main");
                main.getMethod("main", String[].class).invoke(null, (Object) args);
            } catch (InvocationTargetException e) {
                // Rethrowing the cause instead of the reflective wrapper makes Main's own
                // exception reach the thread's uncaught-exception report.
                throw e.getCause();
            }
            return;
        }

        // The release tool is not relaunched on a downloaded Java; it needs a
        // JDK of the required version to begin with.
        if (args.length > 0 && RELEASE_COMMANDS.contains(args[0])) {
            System.err.println("The release tool needs a JDK " + REQUIRED_JAVA
                    + " (this is Java " + major + ").");
            System.exit(1);
            return;
        }

        // provisionAndRelaunch's result is the exit status. 0 ends this process once the new one
        // has started or the player cancelled.
        System.exit(provisionAndRelaunch(args, major));
    }

    /**
     * Find, or fetch, a Java 21 and start the launcher on it. Returns the
     * process exit code: 0 once the relaunch has started or the player
     * cancelled, 1 after showing the help dialog.
     */
    static int provisionAndRelaunch(String[] args, int major) {
        // config() never throws. A missing resource gives an empty Properties, so siteUrl then
        // falls back to "".
        Properties config = config();
        // Our own download page only on https: a bad launcher.properties must
        // not be able to put a plain-http link behind the main button.
        String site = config.getProperty("siteUrl", "").trim().replaceAll("/+$", "");
        // Trailing slashes are stripped first, so a siteUrl ending in "/" or "//" still gets
        // exactly one "/" before "download". An empty or non-https value leaves downloadPage null,
        // and the installer link is then hidden everywhere.
        String downloadPage = site.startsWith("https://") ? site + "/download" : null;
        // major is 0 only when javaMajor could not parse the specification version, hence the
        // placeholder text.
        String javaNow = "Java " + (major > 0 ? String.valueOf(major) : "(unknown version)");

        final Platform platform;
        try {
            // The log path below depends on platform.dataDir, so an unsupported platform reaches
            // the help dialog without anything being logged to a file.
            platform = Platform.current();
        } catch (Platform.UnsupportedPlatformException unsupported) {
            BootWindow.showHelp("This computer can't run ZALTALIX",
                    unsupported.getMessage(), null, JAVA_FALLBACK_PAGE, details(unsupported, major));
            return 1;
        }
        // The installer is only offered on Windows.
        String installer = platform.windows() ? downloadPage : null;

        BootLog log = new BootLog(platform.dataDir.resolve("launcher").resolve("logs")
                .resolve("bootstrap.log"));
        log.line("Started on " + javaNow
                + " (" + System.getProperty("java.vendor") + ", " + System.getProperty("os.arch")
                + ") on " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + "; platform " + platform);

        // Set on the relaunched process: if it is still on an old Java, stop
        // here instead of relaunching again.
        if ("1".equals(System.getProperty("zaltalix.bootstrapped"))) {
            log.line("Relaunched process is still on " + javaNow + "; giving up");
            BootWindow.showHelp("ZALTALIX couldn't start Java " + REQUIRED_JAVA,
                    "The launcher tried to start on its own Java " + REQUIRED_JAVA
                            + " but ended up on " + javaNow + ".",
                    installer, platform.temurinPage(), details(null, major));
            return 1;
        }

        // The API property is null when unset and is passed on unchanged.
        JavaProvisioner provisioner = new JavaProvisioner(platform,
                System.getProperty("zaltalix.bootstrap.api"), log);

        // The window is only opened when a download is needed.
        BootWindow window = new BootWindow();
        // ready() gives the home of an already provided runtime, or null. Only then is the window
        // opened and provision run with it as the progress target. stage and close also work on an
        // unopened window, because BootWindow null-checks its frame.
        Path home = provisioner.ready();
        try {
            Path self = Relauncher.self(Bootstrap.class);
            if (home == null) {
                window.open();
                home = provisioner.provision(window);
            }
            window.stage("Starting ZALTALIX…");
            Path captured = platform.dataDir.resolve("launcher").resolve("logs")
                    .resolve("launcher-console.log");
            // The new process runs this same class with the same args. The console capture file
            // and the surviveMillis value (default 4000) go to Relauncher as given.
            Relauncher.start(platform, home, self, Bootstrap.class.getName(), args,
                    captured, Long.getLong("zaltalix.bootstrap.surviveMillis", 4000L), log);
            window.close();
            return 0;
        } catch (IOException e) {
            window.close();
            // A cancel is recognised through the window's flag, not the exception type: any
            // IOException thrown after the player cancelled is treated as a cancel and returns 0.
            if (window.cancelled()) {
                // Respect the player's decision: no help dialog after a cancel.
                log.line("Cancelled by the player");
                return 0;
            }
            log.line("Could not provide Java " + REQUIRED_JAVA + ": " + e);
            String reason = "ZALTALIX needs Java " + REQUIRED_JAVA + " and this computer has "
                    + javaNow + ". The launcher tried to download its own copy but couldn't: "
                    + e.getMessage();
            BootWindow.showHelp("ZALTALIX couldn't get Java " + REQUIRED_JAVA,
                    reason, installer, platform.temurinPage(),
                    details(e, major) + "\nLog: " + log.file());
            return 1;
        }
    }

    /**
     * Reads launcher.properties from the classpath. A read error is swallowed, so the result may
     * be empty or partly filled but is never an exception.
     */
    private static Properties config() {
        Properties p = new Properties();
        try (InputStream in = Bootstrap.class.getResourceAsStream(
                "/zaltalix/launcher.properties")) {
            if (in != null) p.load(in);
        } catch (IOException ignored) {}
        return p;
    }

    /**
     * Builds the plain text behind the help dialog's copy button: version, vendor, architecture,
     * Java home and OS, then the full stack trace when error is non-null.
     */
    private static String details(Throwable error, int major) {
        StringBuilder text = new StringBuilder("ZALTALIX launcher bootstrap\n")
                .append("Java: ").append(major).append(" / ")
                .append(System.getProperty("java.version")).append(" / ")
                .append(System.getProperty("java.vendor")).append(" / ")
                .append(System.getProperty("os.arch")).append('\n')
                .append("Java home: ").append(System.getProperty("java.home")).append('\n')
                .append("OS: ").append(System.getProperty("os.name")).append(' ')
                .append(System.getProperty("os.version")).append('\n');
        if (error != null) {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            text.append(trace);
        }
        return text.toString();
    }

    /** "21" to 21, "1.8" to 8. Unparseable is treated as 0. */
    static int javaMajor(String specification) {
        // A leading 1 with a second part means the major is the second part, so "1.0" gives 0 and
        // "1" alone gives 1. A null input throws NullPointerException and non-digits throw
        // NumberFormatException; both are caught as RuntimeException and return 0.
        try {
            String[] parts = specification.trim().split("\\.");
            int first = Integer.parseInt(parts[0]);
            return first == 1 && parts.length > 1 ? Integer.parseInt(parts[1]) : first;
        } catch (RuntimeException unknown) {
            return 0;
        }
    }
}
