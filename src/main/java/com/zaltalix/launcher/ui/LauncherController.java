/*
 * Bridges the updater and the launcher window: player actions arrive on the Swing event thread,
 * blocking work such as checking, applying and launching is queued onto a single-thread engine
 * pool, and each result is posted back with invokeLater to set the status card and choose what the
 * primary button does next. A separate scheduled pool refreshes the news and the world indicator.
 * The fields working, next, pendingPlan, installed and launcherDownload are the shared state
 * between these steps. While working is true, primary and repair clicks are ignored until the
 * current engine task posts its result. Closing or restarting stops both pools and ends the
 * process.
 */
package com.zaltalix.launcher.ui;

import com.zaltalix.launcher.core.Hashes;
import com.zaltalix.launcher.core.InstallLayout;
import com.zaltalix.launcher.core.LauncherConfig;
import com.zaltalix.launcher.core.Manifest;
import com.zaltalix.launcher.core.Settings;
import com.zaltalix.launcher.core.UrlPolicy;
import com.zaltalix.launcher.update.CheckResult;
import com.zaltalix.launcher.update.ClientProcess;
import com.zaltalix.launcher.update.HttpTransport;
import com.zaltalix.launcher.update.JavaRuntime;
import com.zaltalix.launcher.update.LaunchSpec;
import com.zaltalix.launcher.update.Memory;
import com.zaltalix.launcher.update.Plan;
import com.zaltalix.launcher.update.PlayerFacingException;
import com.zaltalix.launcher.update.Progress;
import com.zaltalix.launcher.update.SiteFeed;
import com.zaltalix.launcher.update.Transport;
import com.zaltalix.launcher.update.Updater;
import com.zaltalix.launcher.update.VerifiedManifest;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The launcher's conductor: it turns the {@link Updater} API into what the player sees, owning all
 * orchestration and device effects while the window stays purely presentational.
 *
 * <p>Two single-thread pools:
 * <ul>
 *   <li><b>Engine</b> — runs checks, downloads and the launch wait. Never on the EDT; tasks never nest
 *       (an action queues behind an in-flight task and runs in order, never inside it).</li>
 *   <li><b>Feed</b> — refreshes the news and the server world about once a minute.</li>
 * </ul>
 *
 * <p>Every state change onto the view happens on the EDT via {@code invokeLater}; {@link #working} and
 * {@link #next} (what the primary button does) are only read and written on the EDT.
 */
final class LauncherController implements LauncherView.Actions {

    private static final Logger LOG = Logger.getLogger(LauncherController.class.getName());
    /**
     * Used with scheduleWithFixedDelay, so it is the gap between the end of one refresh and the
     * start of the next, not a fixed rate.
     */
    private static final long FEED_REFRESH_SECONDS = 60L;

    /** What the primary button does next, as far as the last recorded state is concerned. */
    private enum Next {
        /** Nothing to do yet. */
        NONE,
        /**
         * A plan from the last check is held in pendingPlan, and the primary applies it.
         */
        APPLY,
        /**
         * The primary launches the client; play() falls back to a fresh check if no verified
         * manifest is recorded.
         */
        PLAY,
        /**
         * The last check or apply failed, and the primary runs a routine check again.
         */
        RETRY,
        /** Re-exec needed. */
        RESTART,
        /** The launcher cannot update itself; the primary opens the download page by hand. */
        DOWNLOAD_LAUNCHER,
    }

    private final LauncherConfig config;
    private final InstallLayout layout;
    private final Updater updater;
    private final LauncherView view;
    private final JFrame frame;

    /**
     * With a single thread, a check, an apply and a launch queued back to back run strictly one
     * after another, so the updater and the install folder are only ever used by one task at a
     * time.
     */
    private final ExecutorService engine = Executors.newSingleThreadExecutor(daemon("hn-engine"));
    /**
     * Kept apart from the engine so a slow site fetch never delays an update or a launch.
     */
    private final ScheduledExecutorService feed = Executors.newSingleThreadScheduledExecutor(daemon("hn-feed"));
    /**
     * Built from the launcher version and used only by refreshFeed on the feed thread.
     */
    private final HttpTransport feedTransport;

    /**
     * Replaced by settingsChanged. play() captures it once per launch.
     */
    private Settings settings;
    private Next next = Next.NONE;
    /**
     * Set only by an UpdateNeeded result and cleared at the start of every onChecked, so a plan
     * from an older check is never applied after a newer one.
     */
    private Plan pendingPlan;
    /**
     * Null until a Ready or Offline result or a successful apply records a verified manifest
     * through showInstalled.
     */
    private VerifiedManifest installed;
    /**
     * The page the DOWNLOAD_LAUNCHER action opens, refreshed from whichever manifest the latest
     * result carried.
     */
    private String launcherDownload;
    /**
     * Set before a task is queued and cleared in its EDT callback.
     */
    private boolean working;

    /**
     * Only wires the view and the window; nothing runs on the engine until start().
     */
    LauncherController(LauncherConfig config, InstallLayout layout, Updater updater,
                       Settings settings, LauncherView view, JFrame frame) {
        this.config = config;
        this.layout = layout;
        this.updater = updater;
        this.settings = settings;
        this.view = view;
        this.frame = frame;
        this.feedTransport = new HttpTransport(config.version());
        view.setActions(this);
        view.setSettings(settings);
        // With no manifest known yet, links(null) can only offer the configured website.
        view.setLinks(links(null));
        view.setFootnote("Launcher " + config.version());
        // Pausing the animation while minimised saves repaint work, and closing the window goes
        // through close() so both pools stop and the process exits.
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowIconified(WindowEvent e) { view.setAnimating(false); }
            @Override public void windowDeiconified(WindowEvent e) { view.setAnimating(true); }
            @Override public void windowClosing(WindowEvent e) { close(); }
        });
    }

    /** Starts the animation, the feed refresh and the first check. */
    void start() {
        view.setAnimating(true);
        view.requestFocusInWindow();               // Space/Enter need focus without a mouse click first
        // An initial delay of 0 fetches the feed at once, alongside the first check.
        feed.scheduleWithFixedDelay(this::refreshFeed, 0, FEED_REFRESH_SECONDS, TimeUnit.SECONDS);
        check(false);
    }

    // --- engine: everything that can block runs here, never on the EDT ----------------------------

    /** Start-up, retries and repairs all come here: fetch, verify, announce. */
    private void check(boolean repair) {
        // Set before queueing so a click made before the result arrives is ignored by primary and
        // repair.
        working = true;
        view.setStatus(repair
                ? new Status(Status.Tone.NORMAL, "Repairing", "Verifying every game file…", Status.INDETERMINATE, "VERIFYING", false, true)
                : Statuses.checking());
        engine.execute(() -> {
            CheckResult result;
            try {
                result = updater.check(repair);
            } catch (RuntimeException e) {        // nothing may kill the engine thread
                LOG.log(Level.SEVERE, "Update check crashed", e);
                result = new CheckResult.Failed(
                        "An unexpected error occurred. Open the logs folder from Settings for details.", null);
            }
            // An effectively final copy is needed because result is assigned in two branches and
            // the lambda cannot capture it.
            CheckResult outcome = result;
            SwingUtilities.invokeLater(() -> onChecked(outcome, repair));
        });
    }

    /**
     * Runs on the EDT. It clears working and any old plan, then turns each result variant into a
     * status, links and the next primary action.
     */
    private void onChecked(CheckResult result, boolean repair) {
        working = false;
        pendingPlan = null;
        switch (result) {
            case CheckResult.Ready ready -> {
                showInstalled(ready.installed());
                view.setStatus(repair
                        ? new Status(Status.Tone.GOOD, "All files verified", "Your installation is complete and intact.",
                        1, "PLAY", true, false)
                        : Statuses.ready(ready.installed().manifest().client().version()));
                next = Next.PLAY;
            }
            case CheckResult.UpdateNeeded update -> {
                pendingPlan = update.plan();
                // Recorded here so that if applying this plan later fails and the plan needs a
                // newer launcher, DOWNLOAD_LAUNCHER has a page to open.
                launcherDownload = update.plan().manifest().launcher().download();
                if (repair) {
                    // A repair is explicit consent to download; ask by name only for routine updates.
                    apply(update.plan());
                    // Returns without setting next, because apply() now owns working, the status
                    // and next.
                    return;
                }
                view.setStatus(Statuses.update(update.plan()));
                view.setLinks(links(update.plan().manifest()));
                next = Next.APPLY;
            }
            case CheckResult.Offline offline -> {
                // An offline result that still carries a verified build lets the player play the
                // last installed client.
                showInstalled(offline.installed());
                view.setStatus(Statuses.offline(offline.reason()));
                next = Next.PLAY;
            }
            case CheckResult.RestartRequired restart -> {
                // Recorded so the page stays reachable, even though the primary will restart
                // rather than download.
                launcherDownload = restart.latest().manifest().launcher().download();
                view.setStatus(Statuses.restart());
                next = Next.RESTART;
            }
            case CheckResult.Failed failed -> {
                view.setStatus(Statuses.failed("Can't set sail yet", failed.message()));
                next = Next.RETRY;
            }
        }
    }

    /** Applies an update plan, from the status card or as part of a repair. */
    private void apply(Plan plan) {
        // Shows 0 of plan.downloadBytes() until the relay delivers its first sample.
        working = true;
        view.setStatus(Statuses.progress(new Progress(Progress.Phase.DOWNLOADING, 0.0, 0L, plan.downloadBytes(),
                -1.0, -1L)));
        // A fresh relay for each apply, so closing it affects only this run.
        ProgressRelay relay = new ProgressRelay();
        engine.execute(() -> {
            try {
                Optional<VerifiedManifest> installedManifest = updater.apply(plan, relay);
                SwingUtilities.invokeLater(() -> {
                    working = false;
                    // Closed before the final status is set, so no progress sample handled after
                    // this point can overwrite the outcome below.
                    relay.close();
                    if (installedManifest.isEmpty()) {          // the launcher updated itself
                        view.setStatus(Statuses.restart());
                        next = Next.RESTART;
                        return;
                    }
                    showInstalled(installedManifest.get());
                    view.setStatus(Statuses.ready(installedManifest.get().manifest().client().version()));
                    next = Next.PLAY;
                });
            } catch (IOException | RuntimeException e) {
                LOG.log(Level.SEVERE, "Update failed", e);
                SwingUtilities.invokeLater(() -> {
                    working = false;
                    relay.close();
                    // When the plan needs a newer launcher, a failure points the player to the
                    // manual download page instead of offering a retry.
                    if (plan.launcherRequired()) {
                        view.setStatus(Statuses.launcherOutdated());
                        next = Next.DOWNLOAD_LAUNCHER;
                    } else {
                        view.setStatus(Statuses.failed("Update failed", friendly(e)));
                        next = Next.RETRY;
                    }
                });
            }
        });
    }

    /**
     * Launches the verified client, holding out for early exits. The client log classifies the cause:
     * a memory failure retries at 1 GB, a graphics failure retries on the software renderer, and anything
     * else (or a third attempt) is returned as is so the caller can report it.
     */
    private Launched launchWithRetries(VerifiedManifest manifest, Settings chosen)
            throws IOException, InterruptedException {
        // Each attempt's client output goes to this file, and readLog reads it back to classify an
        // early exit.
        Path log = layout.logsDir().resolve("client.log");
        // The starting cap comes from Memory.heapCapMb(); the loop only ever lowers it to 1024.
        int heapCap = Memory.heapCapMb();
        Settings current = chosen;
        String note = null;
        // The loop ends only by returning, after at most three attempts. For example, a memory
        // failure on attempt 1 at 2048 MB retries at 1024, a graphics failure on attempt 2 retries
        // on the software renderer, and attempt 3 is returned whatever happens.
        for (int attempt = 1; ; attempt++) {
            LaunchSpec spec = updater.launchSpec(manifest, current, heapCap);
            Process process = ClientProcess.start(spec, log);
            // An empty result means the process was still running when the wait ended, which
            // counts as a successful start.
            OptionalInt earlyExit = ClientProcess.exitWithin(process, 4_000);
            if (earlyExit.isEmpty() || earlyExit.getAsInt() == 0 || attempt >= 3) {
                return new Launched(process, earlyExit, current, note);
            }
            String output = ClientProcess.readLog(log);
            Memory.EarlyExit reason = Memory.classify(output);
            LOG.warning("Client exited at once (code " + earlyExit.getAsInt() + ", " + reason
                    + ", attempt " + attempt + ", -Xmx " + spec.heapMb() + " MB)");
            // Fires only while the heap is above 1024 MB, so it cannot repeat, and a second memory
            // failure at 1024 reaches the final return.
            if (reason == Memory.EarlyExit.MEMORY && spec.heapMb() > Memory.MIN_HEAP_MB) {
                heapCap = Memory.MIN_HEAP_MB;
                note = "Started with 1 GB of memory: this PC is short on free memory.";
            } else if (reason == Memory.EarlyExit.GRAPHICS && !current.softwareRenderer()) {
                current = current.withSoftwareRenderer(true);
                // Only the latest fallback's note is kept; an earlier one is overwritten.
                note = "Graphics driver crashed: switched to the software renderer (see Settings).";
            } else {
                // Report the real cause instead of leaving the button silently re-enabled.
                return new Launched(process, earlyExit, current, note);
            }
        }
    }

    /** Outcome of launching: the survivor (or early exit), the settings that worked, a recovery note. */
    private record Launched(Process process, OptionalInt exit, Settings settings, String note) { }

    /** Launches the verified client. */
    private void play() {
        // Read once, so the engine task uses the manifest that was recorded when the player
        // clicked.
        VerifiedManifest manifest = installed;
        if (manifest == null) {
            // With no verified client yet, a check runs instead, and it can set next to PLAY.
            check(false);
            return;
        }
        working = true;
        // Captured so the whole retry loop sees one value; the reference comparison later shows
        // whether a fallback replaced it.
        Settings chosen = settings;
        view.setStatus(Statuses.launching());

        engine.execute(() -> {
            try {
                Launched launched = launchWithRetries(manifest, chosen);
                SwingUtilities.invokeLater(() -> {
                    working = false;
                    if (launched.settings() != chosen) {            // a fallback worked; remember it
                        // Also saves the changed settings to disk, so the fallback is kept for
                        // later sessions.
                        settingsChanged(launched.settings());
                        view.setSettings(launched.settings());
                    }
                    // Even after every retry the client exited with a non-zero code. The software
                    // renderer hint is left out when that renderer is already on.
                    if (launched.exit().isPresent() && launched.exit().getAsInt() != 0) {
                        view.setStatus(Statuses.failed("The game closed", "ZALTALIX stopped right after "
                                + "starting (code " + launched.exit().getAsInt() + "). Open the logs "
                                + "folder from Settings" + (launched.settings().softwareRenderer()
                                        ? "" : ", or try the software renderer") + "."));
                        // Left on PLAY so the button tries the launch again.
                        next = Next.PLAY;
                        return;
                    }
                    LOG.info("Client started (pid " + launched.process().pid() + ")"
                            + (launched.note() == null ? "" : ": " + launched.note()));
                    if (launched.note() != null) {
                        // A fallback worked: show the player what was stepped down and why.
                        view.setStatus(Statuses.playingNote(launched.note()));
                        next = Next.PLAY;
                        // Minimised rather than closed, even when closeOnLaunch is set, so the
                        // player can still read the note.
                        frame.setState(Frame.ICONIFIED);
                        return;
                    }
                    if (launched.settings().closeOnLaunch()) {
                        close();
                    } else {
                        view.setStatus(Statuses.playing());
                        next = Next.PLAY;
                        frame.setState(Frame.ICONIFIED);
                    }
                });
            } catch (IOException | InterruptedException | RuntimeException e) {
                // Restores the interrupt flag that was cleared when InterruptedException was
                // thrown.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                LOG.log(Level.SEVERE, "Could not start the client", e);
                SwingUtilities.invokeLater(() -> {
                    working = false;
                    view.setStatus(Statuses.failed("Could not start the game", friendly(e)));
                    // Left on PLAY so the button tries the launch again.
                    next = Next.PLAY;
                });
            }
        });
    }

    /**
     * Records the manifest as installed and refreshes everything derived from it: the download
     * page, the links and the footnote.
     */
    private void showInstalled(VerifiedManifest manifest) {
        installed = manifest;
        launcherDownload = manifest.manifest().launcher().download();
        view.setLinks(links(manifest.manifest()));
        view.setFootnote("Client " + manifest.manifest().client().version()
                + "  ·  Launcher " + config.version());
    }

    // --- view actions (EDT) -----------------------------------------------------------------------

    @Override public void primary() {
        // Ignored while an engine task is in flight, so repeated clicks cannot queue duplicate
        // applies or launches.
        if (working) {
            return;
        }
        switch (next) {
            // Guarded because pendingPlan is cleared by every onChecked.
            case APPLY -> { if (pendingPlan != null) apply(pendingPlan); }
            case PLAY -> play();
            case RETRY -> check(false);
            case RESTART -> restart();
            // openLink still passes the address through UrlPolicy before anything is browsed.
            case DOWNLOAD_LAUNCHER -> { if (launcherDownload != null) openLink(URI.create(launcherDownload)); }
            case NONE -> { /* disabled state; the button should not be clickable */ }
        }
    }

    /**
     * A repair re-verifies every file and, if anything differs, applies the plan without asking
     * first.
     */
    @Override public void repair() {
        if (!working) {
            check(true);
        }
    }

    /**
     * The field is updated before saving, so a failed save loses only persistence and is logged
     * rather than shown.
     */
    @Override public void settingsChanged(Settings changed) {
        settings = changed;
        try {
            changed.save(layout.settingsFile());
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not save settings", e);
        }
    }

    @Override public void openLogs() {
        try {
            // Created first so the folder opens even before anything has been logged.
            Files.createDirectories(layout.logsDir());
            Desktop.getDesktop().open(layout.logsDir().toFile());
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "Could not open the logs folder", e);
        }
    }

    /**
     * Every link, including the launcher download page, goes through UrlPolicy.browsable, and a
     * null result drops it silently.
     */
    @Override public void openLink(URI uri) {
        URI safe = UrlPolicy.browsable(uri.toString());
        if (safe == null) {
            return;                     // not a browsable URL
        }
        try {
            Desktop.getDesktop().browse(safe);
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "Could not open " + safe, e);
        }
    }

    @Override public void minimise() {
        frame.setState(Frame.ICONIFIED);
    }

    @Override public void close() {
        // Stops the animation, disposes the window and interrupts both pool threads before
        // exiting.
        view.setAnimating(false);
        frame.dispose();
        engine.shutdownNow();
        feed.shutdownNow();
        System.exit(0);                 // a freshly launched game outlives us by design
    }

    /**
     * Relaunches the installed launcher and exits, so a launcher update is picked up.
     */
    private void restart() {
        List<String> command = new ArrayList<>();
        // The executable path of the current process, if the platform reports it.
        Optional<String> self = ProcessHandle.current().info().command();
        String executable = self.map(p -> new File(p).getName().toLowerCase(Locale.ROOT)).orElse("");
        // A name not starting with "java" is taken as a native binary and rerun directly. For
        // example, "javaw.exe" lowercases and starts with "java", so the launcher is rebuilt from
        // the running JVM instead.
        if (self.isPresent() && !executable.startsWith("java")) {
            command.add(self.get());                    // native launcher binary
        } else {
            // Uses the running JVM's home and class path, so the child starts on the same runtime
            // and classes through Bootstrap.
            String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
            command.add(bin + (InstallLayout.isWindows() ? "javaw.exe" : "java"));
            command.addAll(List.of("-cp", System.getProperty("java.class.path"),
                    "com.zaltalix.launcher.Bootstrap"));
        }
        // Free the single-instance lock before the child starts, or it would see us as already running.
        LauncherApp.releaseInstanceLock();
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            JavaRuntime.cleanEnvironment(builder);
            builder.start();
            // Exits only after the child started; if starting fails, the window stays open with
            // RESTART still on the primary.
            close();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Restart failed: " + command, e);
            view.setStatus(Statuses.failed("Restart failed", "Please close and reopen the ZALTALIX launcher."));
            next = Next.RESTART;
        }
    }

    // --- engine helpers ---------------------------------------------------------------------------

    /**
     * Pushes state changes to the view, coalescing bursts down to the newest sample so a fast download
     * cannot flood the EDT with a repaint per buffer flush.
     */
    private final class ProgressRelay implements Progress.Listener {

        /**
         * Holds the newest sample not yet rendered; null means no EDT task is pending.
         */
        private final AtomicReference<Progress> latest = new AtomicReference<>();
        /**
         * Volatile because it is written on the EDT and read on the engine thread.
         */
        private volatile boolean closed;

        @Override public void update(Progress progress) {
            // For example, three samples in quick succession: the first finds null, stores itself
            // and queues a task, and the next two find a value and only replace it, so the task
            // renders just the third.
            if (closed || latest.getAndSet(progress) != null) {
                return;                 // an EDT task is already queued; it will render the newest value
            }
            SwingUtilities.invokeLater(() -> {
                // Swapped to null first, so an update arriving after this point queues a fresh
                // task rather than being lost.
                Progress p = latest.getAndSet(null);
                if (p != null && !closed) {
                    view.setStatus(Statuses.progress(p));
                }
            });
        }

        void close() {
            closed = true;
        }
    }

    /**
     * Fetches the news and server world; on failure the world becomes unknown and the news already shown
     * is kept, so a lost connection never blanks the UI.
     */
    private void refreshFeed() {
        // Runs on the feed thread. Any fetch failure is replaced by an unknown world with an empty
        // news list.
        SiteFeed.Feed result;
        boolean failed = false;
        try {
            result = SiteFeed.fetch(feedTransport, config.siteUrl());
        } catch (IOException | RuntimeException e) {
            LOG.fine("Launcher feed unavailable: " + e.getMessage());
            result = new SiteFeed.Feed(SiteFeed.World.UNKNOWN, List.of());
            failed = true;
        }
        // Effectively final copies for the EDT lambda.
        SiteFeed.Feed feedResult = result;
        boolean feedFailed = failed;
        SwingUtilities.invokeLater(() -> {
            // The world is always updated, so a failed fetch shows it as unknown.
            view.setWorld(feedResult.world());
            // Never blank a reel the player can already see because one refresh missed.
            if (!feedFailed || !view.hasNews()) {
                // On a failure the empty list is sent only when the view has no news yet, together
                // with the failure flag.
                view.setNews(feedResult.news(), feedFailed);
            }
        });
    }

    /**
     * Builds the link map in the order of LauncherView.LINKS, keyed by each entry's first element.
     * With no manifest it falls back to the installed one, and with neither only "website" gets
     * the configured site URL. Missing values and values UrlPolicy rejects are left out.
     */
    private Map<String, URI> links(Manifest manifest) {
        Map<String, URI> result = new LinkedHashMap<>();
        if (manifest == null && installed != null) {
            manifest = installed.manifest();
        }
        for (String[] link : LauncherView.LINKS) {
            String value = manifest == null
                    ? (link[0].equals("website") ? config.siteUrl().toString() : null)
                    : manifest.properties().get(link[0]);
            URI uri = value == null ? null : UrlPolicy.browsable(value);
            if (uri != null) {
                result.put(link[0], uri);
            }
        }
        return result;
    }

    /**
     * Turns a player-facing failure into one honest, actionable sentence: engine messages that were
     * meant to be read are shown as-is, well-known transport failures map to a concrete suggestion, and
     * anything else stays generic (no stack traces in the window).
     */
    static String friendly(Exception e) {
        // Checked in order from most to least specific, so a message meant for the player is never
        // replaced by a generic one.
        if (e instanceof PlayerFacingException) {
            return e.getMessage();
        }
        if (e instanceof Hashes.IntegrityException) {
            return "A downloaded file failed its security check and was discarded. Please retry.";
        }
        if (e instanceof Transport.HttpStatusException status) {
            // For example, a 404 suggests waiting for the release files, while a 503 yields "HTTP
            // 503" and a retry hint.
            return status.status() == 404
                    ? "The update server is missing a file of this release. Please try again in a few minutes."
                    : "The update server answered with an error (HTTP " + status.status() + "). Please retry shortly.";
        }
        // The message tests use String.valueOf so that a null message becomes "null" and
        // contains() cannot throw.
        if (e instanceof ConnectException || e instanceof HttpTimeoutException
                || e instanceof UnknownHostException || e instanceof HttpConnectTimeoutException
                || String.valueOf(e.getMessage()).contains("stalled")
                || String.valueOf(e.getMessage()).contains("closed early")) {
            return "The connection to the update server was lost. Retry to resume the download.";
        }
        // Lowercased so the disk-space phrases match whatever capitalisation the message uses.
        String message = String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT);
        if (message.contains("not enough space") || message.contains("no space") || message.contains("disk full")) {
            return "Not enough disk space. Free some space and retry.";
        }
        return "Something went wrong while installing. Please retry; if it keeps failing, open the logs "
                + "folder from Settings.";
    }

    /**
     * Each pool gets threads with a fixed name. If a single-thread pool ever replaces its thread,
     * the replacement has the same name and is also a daemon.
     */
    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);          // feed refreshes and engine helpers must never hold the JVM open
            return t;
        };
    }
}
