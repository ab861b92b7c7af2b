/*
 * Runs once a supported Java is up. Release-tool commands exit with ReleaseTool's status and open
 * no window. A leading --delegated flag is stripped, and it also skips log installation and the
 * self-update check. Every other start first gets a chance to hand off to a self-update; if none
 * happens, LauncherApp starts with the loaded config and the per-user layout.
 */
package com.zaltalix.launcher;

import com.zaltalix.launcher.core.InstallLayout;
import com.zaltalix.launcher.core.LauncherConfig;
import com.zaltalix.launcher.core.Logs;
import com.zaltalix.launcher.release.ReleaseTool;
import com.zaltalix.launcher.ui.LauncherApp;
import com.zaltalix.launcher.update.SelfUpdate;

import java.util.Arrays;

/**
 * Launcher entry point once a suitable Java is running: runs the release tool
 * for its commands, otherwise hands over to a self-update or starts the
 * launcher window.
 */
public final class Main {

    private Main() {}

    public static void main(String[] args) {
        // Release-tool commands run without a window.
        if (args.length > 0 && ReleaseTool.isCommand(args[0])) {
            System.exit(ReleaseTool.run(args));
            return;
        }

        // Only the first argument is checked, so --delegated in any later position stays in
        // userArgs.
        boolean delegated = args.length > 0 && args[0].equals(SelfUpdate.DELEGATED_FLAG);
        String[] userArgs = delegated ? Arrays.copyOfRange(args, 1, args.length) : args;

        // Pick up the OS-level proxy settings for network calls.
        System.setProperty("java.net.useSystemProxies", "true");

        LauncherConfig config = LauncherConfig.load();
        InstallLayout layout = InstallLayout.forCurrentUser();

        if (!delegated) {
            Logs.install(layout.logsDir());
            if (SelfUpdate.tryDelegate(config, layout, userArgs)) {
                return;
            }
        }
        LauncherApp.start(config, layout);
    }
}
