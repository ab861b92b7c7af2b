/*
 * Starts the launcher. It sets rendering properties and takes a cross-process file lock so that
 * only one launcher runs, then builds the window on the Swing event thread. The view, controller,
 * updater and settings are created there, and the controller is started only once the frame is
 * visible. A second instance shows a notice and exits instead. The lock stays in a static field
 * until releaseInstanceLock closes its channel.
 */
package com.zaltalix.launcher.ui;

import com.zaltalix.launcher.core.InstallLayout;
import com.zaltalix.launcher.core.LauncherConfig;
import com.zaltalix.launcher.core.Settings;
import com.zaltalix.launcher.update.Updater;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Entry point. Enforces a single instance, then opens the launcher as an undecorated
 * window.
 */
public final class LauncherApp {
    private static final Logger LOG = Logger.getLogger(LauncherApp.class.getName());

    private static FileLock instanceLock;

    private LauncherApp() {
    }

    public static void start(LauncherConfig config, InstallLayout layout) {
        // These properties are read when the toolkit and the Java2D pipeline initialise, so they
        // are set before any Swing work is queued. The second one turns off the Direct3D pipeline.
        System.setProperty("awt.useSystemAAFontSettings", "on");
        System.setProperty("sun.java2d.d3d", "false");
        LOG.info("ZALTALIX launcher " + config.version() + " starting; install root " + layout.root());

        if (!acquireInstanceLock(layout)) {
            // The notice is shown on the event thread, and the process exits once it returns.
            SwingUtilities.invokeLater(() -> {
                NoticeDialog.show(null, "Already open",
                        "The ZALTALIX launcher is already running. Look for it on your taskbar.");
                System.exit(0);
            });
            return;
        }

        SwingUtilities.invokeLater(() -> {
            ToolTipManager.sharedInstance().setEnabled(false);
            JFrame frame = new JFrame("ZALTALIX");
            frame.setUndecorated(true);
            frame.setResizable(false);
            frame.setIconImages(icons());
            frame.setBackground(Theme.NIGHT);
            // Closing the window does nothing by itself.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

            LauncherView view = new LauncherView(new MonotonicClock());
            frame.setContentPane(view);
            // pack sizes the frame from the view before setLocationRelativeTo(null) centres it on
            // the screen.
            frame.pack();
            frame.setLocationRelativeTo(null);

            LauncherController controller = new LauncherController(config, layout,
                    Updater.create(config, layout),
                    Settings.load(layout.settingsFile()),
                    view, frame);
            // The frame is shown before the controller starts.
            frame.setVisible(true);
            controller.start();
        });
    }

    /** Cross-process lock under the launcher directory; released on JVM exit. */
    private static boolean acquireInstanceLock(InstallLayout layout) {
        try {
            Files.createDirectories(layout.launcherDir());
            FileChannel channel = FileChannel.open(layout.lockFile(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null when another process holds the lock. The channel is then
            // closed, and false signals a second instance.
            FileLock lock;
            try {
                lock = channel.tryLock();
            } catch (IOException e) {
                channel.close();
                throw e;
            }
            if (lock == null) {
                channel.close();
                return false;
            }
            // Keeping the lock in a static field keeps its channel open, so the lock is held for
            // the life of the JVM.
            instanceLock = lock;
            return true;
        } catch (OverlappingFileLockException alreadyHeld) {
            // This JVM already holds the lock.
            return false;
        } catch (IOException e) {
            // Locking is best-effort; never block startup on it.
            LOG.log(Level.WARNING, "Single-instance lock unavailable; continuing", e);
            // Returning true on an I/O failure lets the launcher start without the single-instance
            // guarantee.
            return true;
        }
    }

    /** Releases the single-instance lock. */
    static void releaseInstanceLock() {
        // After the first call clears the field, later calls do nothing.
        if (instanceLock == null) {
            return;
        }
        try {
            // Closing the channel releases the lock.
            instanceLock.channel().close();
        } catch (IOException ignored) {
        }
        instanceLock = null;
    }

    /** The compass icon at the sizes the OS wants, scaled from one master. */
    static List<Image> icons() {
        BufferedImage source = Art.image("compass-256.png");
        List<Image> icons = new ArrayList<>();
        for (int size : new int[]{16, 20, 24, 32, 40, 48, 64, 128, 256}) {
            // The master is used as it is at 256 px, and each smaller size is resampled from it;
            // 16 px, for example, takes four halvings.
            icons.add(size == 256 ? source : Art.resample(source, size, size));
        }
        return icons;
    }

    /** Monotonic seconds for the vista animations. */
    private static final class MonotonicClock implements DoubleSupplier {
        /**
         * Time counts from construction, so animations start near zero and are unaffected by
         * wall-clock changes.
         */
        private final long start = System.nanoTime();

        @Override
        public double getAsDouble() {
            return (System.nanoTime() - start) / 1e9;
        }
    }
}
