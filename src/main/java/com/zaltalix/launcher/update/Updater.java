/*
 * Checks a signed release manifest against what is installed and applies the resulting plan. check
 * fetches and verifies the manifest, inspects the disk through Inspector, asks Planner for a Plan
 * and turns it into a CheckResult, falling back to an installed playable release when the server
 * or manifest fails. apply downloads every blob the plan names in one batch, then installs the
 * launcher jar, runtime, release directory and cache, and only after that writes client
 * properties, moves the release pointer and stores the installed manifest. Building, activation
 * and pruning share the .staging- and .old- directory suffixes and the previous-release pointer
 * file.
 */
package com.zaltalix.launcher.update;

import com.zaltalix.launcher.core.ClientProperties;
import com.zaltalix.launcher.core.Fs;
import com.zaltalix.launcher.core.Hashes;
import com.zaltalix.launcher.core.InstallLayout;
import com.zaltalix.launcher.core.LauncherConfig;
import com.zaltalix.launcher.core.Manifest;
import com.zaltalix.launcher.core.Settings;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Orchestrates a release update. A release is <em>ready-before-activation</em>: the
 * client release pointer moves only after every file of the release has been
 * downloaded, hashed and verified. A failed update leaves the previous pointer, and
 * therefore the previous release, untouched.
 */
public final class Updater {

    private static final Logger LOG = Logger.getLogger(Updater.class.getName());
    /** Parallel download threads. */
    public static final int PARALLEL_DOWNLOADS = 3;

    private final LauncherConfig config;
    private final InstallLayout layout;
    private final boolean windows;
    private final ManifestService manifests;
    private final BlobDownloader downloader;
    private final Inspector inspector;
    private final RuntimeInstaller runtimes;
    /**
     * Opens one CacheActivator per client jar; ensureCache opens it per call and closes it with
     * try-with-resources.
     */
    private final CacheActivator.Factory caches;
    /**
     * When non-null, it is the runtime directory used by launchSpec and it suppresses the runtime
     * blob in apply; create sets it on every platform except Windows.
     */
    private final Path hostRuntime;

    public Updater(LauncherConfig config, InstallLayout layout, Transport transport,
                   JavaRuntime.Probe probe, CacheActivator.Factory caches, boolean windows,
                   long retryBackoffMillis) {
        // Delegates with a null host runtime, so this updater downloads and installs the runtime
        // the manifest names.
        this(config, layout, transport, probe, caches, windows, retryBackoffMillis, null);
    }

    /**
     * @param hostRuntime non-null when the launcher reuses the host JVM instead of a
     *                    downloaded runtime: the updater then neither downloads nor
     *                    installs the runtime blob.
     */
    public Updater(LauncherConfig config, InstallLayout layout, Transport transport,
                   JavaRuntime.Probe probe, CacheActivator.Factory caches, boolean windows,
                   long retryBackoffMillis, Path hostRuntime) {
        this.hostRuntime = hostRuntime;

        this.config = config;
        this.layout = layout;
        this.windows = windows;
        this.caches = caches;
        // The manifest service keeps its state in the layout's state file; BlobDownloader stores
        // blobs under the downloads directory with PARALLEL_DOWNLOADS threads and the given retry
        // backoff.
        this.manifests = new ManifestService(transport, config.manifestUrl(), config.publicKey(),
                new StateStore(layout.stateFile()));
        this.downloader = new BlobDownloader(transport, layout.downloadsDir(),
                PARALLEL_DOWNLOADS, 4, retryBackoffMillis);
        // The inspector gets the same hostRuntime as apply and launchSpec.
        this.inspector = new Inspector(layout, windows, caches, hostRuntime);
        this.runtimes = new RuntimeInstaller(layout, windows, probe);
    }

    public static Updater create(LauncherConfig config, InstallLayout layout) {
        boolean windows = InstallLayout.isWindows();
        // Outside Windows the host JVM is used; a downloaded runtime is neither fetched
        // nor installed.
        Path host = windows ? null : Path.of(System.getProperty("java.home"));
        // One second of retry backoff; the transport is built with the launcher version, and the
        // cache factory opens a ClientCacheInstaller for a given client jar.
        return new Updater(config, layout, new HttpTransport(config.version()),
                JavaRuntime.systemProbe(windows), ClientCacheInstaller::open,
                windows, 1_000L, host);
    }

    /** Fetches the latest manifest and diffs it against the installed release. */
    public CheckResult check(boolean repair) {
        VerifiedManifest latest;
        try {
            // An unreachable server and an untrusted manifest both end in offlineOr, which reports
            // Failed only when no playable release is installed.
            latest = manifests.fetch();
        } catch (IOException unreachable) {
            LOG.warning("Update server unreachable: " + unreachable);
            return offlineOr("Can't reach the update server. Using the installed version.",
                    "The ZALTALIX update server can't be reached. Check your connection and try again.");
        } catch (VerifiedManifest.ManifestException untrusted) {
            LOG.warning("Manifest refused: " + untrusted.getMessage());
            return offlineOr(untrusted.getMessage() + " Using the installed version.", untrusted.getMessage());
        }
        try {
            // Storing the latest manifest is best effort: a failed write is logged and the check
            // goes on with the in-memory copy.
            latest.save(layout.latestManifest());
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not store the latest manifest", e);
        }

        Manifest manifest = latest.manifest();
        // The repair flag reaches an inspection only here; installedPlayable and apply always
        // inspect without it.
        InstallSnapshot disk = inspector.inspect(manifest, ReleaseMarker.pointer(manifest),
                propertiesText(manifest), repair);
        // The last argument tells the planner whether the client release pointer file is missing.
        Plan plan = Planner.plan(latest, disk, config.version(),
                !Files.isRegularFile(layout.clientRelease()));
        if (plan.launcherRequired()) {
            // The running launcher must be replaced before the client can be updated.
            return plan.launcherJar()
                    ? new CheckResult.UpdateNeeded(plan)
                    : new CheckResult.RestartRequired(latest);
        }
        // A client that is not current is handed back as a plan; check itself downloads nothing
        // for the client.
        if (!plan.clientUpToDate()) {
            return new CheckResult.UpdateNeeded(plan);
        }
        // The client is current: the launcher jar is an optional self-update.
        // A failure here must NOT hide a working client.
        try {
            // The installed manifest is refreshed to the latest signed copy, so a later offline
            // start verifies the same release the client already matches.
            latest.save(layout.installedManifest());
            if (plan.launcherJar()) {
                fetchLauncherJar(manifest);
            }
        } catch (IOException optional) {
            LOG.log(Level.WARNING, "Optional launcher update failed", optional);
        }
        return new CheckResult.Ready(latest);
    }

    /**
     * Example: with the server down and a complete installed release the result is Offline with
     * the first message; with nothing playable installed it is Failed with the second message and
     * no cause.
     */
    private CheckResult offlineOr(String offlineMessage, String failure) {
        Optional<VerifiedManifest> installed = installedPlayable();
        if (installed.isPresent()) {
            return new CheckResult.Offline(installed.get(), offlineMessage);
        }
        return new CheckResult.Failed(failure, null);
    }

    /** The installed release, only if it is verifiable, complete and matches its pointers. */
    public Optional<VerifiedManifest> installedPlayable() {
        // The stored copy is verified again against the pinned key; a missing, oversized or badly
        // signed file makes the release unplayable.
        Optional<VerifiedManifest> installed = VerifiedManifest.load(layout.installedManifest(),
                config.publicKey());
        if (installed.isEmpty()) {
            return installed;
        }
        Manifest manifest = installed.get().manifest();
        InstallSnapshot disk = inspector.inspect(manifest, ReleaseMarker.pointer(manifest),
                propertiesText(manifest), false);
        // cacheUsable is a Boolean that may be null; only an explicit false rules the release out,
        // so an unknown cache state still counts as playable.
        boolean playable = disk.releaseComplete()
                && disk.pointerCurrent()
                && disk.runtimeReady()
                && !Boolean.FALSE.equals(disk.cacheUsable());
        return playable ? installed : Optional.empty();
    }

    /**
     * Downloads and installs everything the plan names. Throws on any failure, and the
     * activation pointers are never moved unless every prerequisite verified.
     *
     * @return the newly installed release, or empty when only the launcher jar was updated
     */
    public Optional<VerifiedManifest> apply(Plan plan, Progress.Listener listener) throws IOException {
        Manifest manifest = plan.manifest();
        // The downloads directory must exist before pruning and fetching; blobs the new manifest
        // doesn't name are pruned first, then staging and old directories left by an interrupted
        // run are removed.
        Files.createDirectories(layout.downloadsDir());
        downloader.pruneExcept(manifest.blobs().keySet());
        cleanLeftovers();

        // Every blob goes into one request list, so a single fetchAll covers the whole update and
        // returns a map keyed by sha256.
        List<BlobDownloader.Request> requests = new ArrayList<>();
        if (plan.launcherJar()) {
            requests.add(request(manifest.launcher().jar()));
        }
        if (!plan.launcherRequired()) {
            // A launcher using the host JVM never fetches the runtime blob.
            if (plan.runtimeDownload() && hostRuntime == null) {
                requests.add(request(manifest.runtime().blob()));
            }
            for (Manifest.ClientFile file : plan.downloads()) {
                requests.add(request(file.blob()));
            }
            if (plan.cacheDownload()) {
                requests.add(request(manifest.cache().blob()));
            }
        }
        // A failed download throws here, before any install step below runs.
        Map<String, Path> fetched = downloader.fetchAll(requests, listener);

        if (plan.launcherJar()) {
            // The launcher jar is installed even when a new launcher is required, since the method
            // returns right after that check.
            installLauncherJar(manifest, fetched.get(manifest.launcher().jar().sha256()));
        }
        if (plan.launcherRequired()) {
            // The running launcher must be replaced first. Nothing else is applied from a
            // process that is about to be told to restart.
            return Optional.empty();
        }

        if (plan.runtimeDownload() && hostRuntime == null) {
            listener.update(Progress.step(Progress.Phase.INSTALLING_RUNTIME, 0));
            Path archive = fetched.get(manifest.runtime().blob().sha256());
            runtimes.install(manifest.runtime(), archive);
            // The archive is deleted once unpacked; a failed install throws first and leaves it on
            // disk.
            Files.deleteIfExists(archive);
        }

        if (plan.installRelease()) {
            // Inspected again so localFiles maps digests to copies currently on disk, which
            // buildRelease links or copies instead of using downloads.
            InstallSnapshot disk = inspector.inspect(manifest, ReleaseMarker.pointer(manifest),
                    propertiesText(manifest), false);
            buildRelease(manifest, disk.localFiles(), fetched, listener);
        }

        // Map.get yields null when no cache blob was requested; ensureCache then fetches it only
        // if the installed cache is stale or unusable.
        ensureCache(manifest, fetched.get(manifest.cache().blob().sha256()), listener);

        // Everything verified. Now, and only now, does anything activate.
        listener.update(Progress.step(Progress.Phase.FINISHING, 1));
        // Properties come first, then the pointer, and the installed manifest is saved only after
        // the pointer names the new release.
        Fs.writeAtomic(layout.clientProperties(), propertiesText(manifest));
        switchPointer(manifest);
        plan.verified().save(layout.installedManifest());
        // Pruning runs after switchPointer, so the previous-release file it reads already names
        // the release just replaced.
        prune(manifest);
        return Optional.of(plan.verified());
    }

    private BlobDownloader.Request request(Manifest.Blob blob) {
        // The blob URL is derived from the manifest URL and the digest; digest and size travel
        // with the request for checking.
        return new BlobDownloader.Request(
                ManifestService.blobUrl(config.manifestUrl(), blob.sha256()), blob.sha256(), blob.size());
    }

    /** Fetches just the launcher jar of an already-installed manifest (optional update). */
    private void fetchLauncherJar(Manifest manifest) throws IOException {
        // Runs without a progress listener because it is the optional self-update inside check.
        Map<String, Path> fetched = downloader.fetchAll(
                List.of(request(manifest.launcher().jar())), Progress.Listener.NONE);
        installLauncherJar(manifest, fetched.get(manifest.launcher().jar().sha256()));
    }

    private void installLauncherJar(Manifest manifest, Path download) throws IOException {
        // The jar path is derived from its digest, so each launcher build gets its own file.
        Path target = layout.launcherJar(manifest.launcher().jar().sha256());
        Files.createDirectories(target.getParent());
        // Hashed before replacing, so a bad download never overwrites the target.
        Hashes.verify(download, manifest.launcher().jar().sha256(), manifest.launcher().jar().size());
        Fs.replace(download, target);
        // Keep only the jar this manifest names.
        try (Stream<Path> jars = Files.list(layout.versionsDir())) {
            // Deletion failures are ignored; an entry that can't be removed stays until a later
            // install lists the directory again.
            jars.filter(path -> !path.equals(target)).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {}
            });
        }
    }

    /**
     * Assembles the release directory from local copies and fresh downloads, then
     * publishes it with a single rename. The pointer has not moved yet, so a failure
     * here leaves the active release untouched.
     */
    private void buildRelease(Manifest manifest, Map<String, Path> local,
                              Map<String, Path> fetched, Progress.Listener listener) throws IOException {
        Path target = layout.releaseDir(manifest.client().release());
        // The random suffix keeps repeated attempts from sharing a directory; cleanLeftovers
        // removes any staging directory that survives a crash.
        Path staging = layout.clientDir().resolve(manifest.client().release()
                + ".staging-" + UUID.randomUUID());
        // Only files downloaded for this build are moved back into the download cache
        // when the build fails; local copies are discarded with the staging directory.
        List<Manifest.ClientFile> downloaded = new ArrayList<>();
        try {
            Files.createDirectories(staging);
            List<Manifest.ClientFile> files = manifest.client().files();
            // Progress is by bytes: with files of 100, 200 and 700 bytes, total is 1000 and the
            // fraction after the second file is 300/1000 = 0.3.
            long total = files.stream().mapToLong(f -> f.blob().size()).sum();
            long done = 0;
            for (Manifest.ClientFile file : files) {
                Path destination = staging.resolve(file.name());
                Path download = fetched.get(file.blob().sha256());
                // A download is moved rather than copied, and recorded so the finally block can
                // return it to the download cache if the build fails.
                if (download != null && Files.exists(download)) {
                    Fs.rename(download, destination);
                    downloaded.add(file);
                } else {
                    // Otherwise the file comes from the current install, or from another entry of
                    // this release with the same blob already placed in staging; if neither
                    // exists, placeLocalCopy throws.
                    placeLocalCopy(firstNonNull(local.get(file.blob().sha256()),
                            findStaged(staging, files, file)), destination);
                }
                // Every file is hashed here, including the unchanged ones carried over
                // from the current release.
                Hashes.verify(destination, file.blob().sha256(), file.blob().size());
                done += file.blob().size();
                listener.update(new Progress(
                        Progress.Phase.VERIFYING, (double) done / total, done, total, -1, -1));
            }
            // The marker is written only after every file verified, inside staging, so it is
            // published by the same rename.
            ReleaseMarker.write(staging, manifest.client());

            Path old = null;
            if (Files.exists(target)) {
                // Move the old release aside first; a rename that fails means its files
                // are in use.
                old = layout.clientDir().resolve(manifest.client().release()
                        + ".old-" + UUID.randomUUID());
                try {
                    Fs.rename(target, old);
                } catch (IOException inUse) {
                    throw new InUseException("The game files are in use. Close ZALTALIX and try again.", inUse);
                }
            }
            // This single rename publishes the release; staging no longer exists afterwards, so
            // the finally block does nothing on success. If it fails, the old release goes back.
            // The old tree is deleted only after the new release is in place; anything deleteTree
            // leaves behind is an .old- directory that cleanLeftovers removes on the next apply.
            Fs.swapIn(staging, target, old);
        } finally {
            if (Files.exists(staging)) {
                // Reached only when the build failed before publishing; downloads are salvaged
                // before the staging tree is deleted.
                salvageDownloads(staging, downloaded);
                Fs.deleteTree(staging);
            }
        }
    }

    /** Moves downloaded files back into the download cache so a retry can reuse them. */
    private void salvageDownloads(Path staging, List<Manifest.ClientFile> downloaded) {
        for (Manifest.ClientFile file : downloaded) {
            Path staged = staging.resolve(file.name());
            // The completed-download path for the digest; if a file is already there it is kept
            // and the staged copy goes with the staging tree.
            Path keep = downloader.completed(file.blob().sha256());
            try {
                if (Files.isRegularFile(staged) && !Files.exists(keep)) {
                    Fs.rename(staged, keep);
                }
            } catch (IOException ignored) {}
        }
    }

    /**
     * Compares by identity to skip the wanted entry itself, then by blob equality, so two names
     * with the same content share one download: the later one is copied from the earlier once that
     * is staged.
     */
    private static Path findStaged(Path staging, List<Manifest.ClientFile> files, Manifest.ClientFile wanted) {
        for (Manifest.ClientFile file : files) {
            if (file != wanted && file.blob().equals(wanted.blob())
                    && Files.isRegularFile(staging.resolve(file.name()))) {
                return staging.resolve(file.name());
            }
        }
        return null;
    }

    private static Path firstNonNull(Path first, Path second) {
        return first != null ? first : second;
    }

    private static void placeLocalCopy(Path source, Path destination) throws IOException {
        // Neither a local copy nor a staged duplicate exists, so the release can't be built from
        // what is on disk.
        if (source == null) {
            throw new IOException("Missing local copy for " + destination.getFileName());
        }
        try {
            // A hard link avoids copying bytes; where links are unsupported or fail, a full copy
            // is made, and either way the caller hashes the result.
            Files.createLink(destination, source);
        } catch (IOException | UnsupportedOperationException noLink) {
            Files.copy(source, destination);
        }
    }

    /**
     * Brings the shared cache to the manifest's version. Comparison is by version,
     * not digest.
     */
    private void ensureCache(Manifest manifest, Path archive, Progress.Listener listener) throws IOException {
        // The installer is opened on the client jar inside the new release directory, so the
        // release must already be in place.
        Path jar = layout.releaseDir(manifest.client().release()).resolve("azura-client-1.0.jar");
        Path cache = layout.cacheDir();
        try (CacheActivator installer = caches.open(jar)) {
            // recover is called on the cache before its version file is read.
            installer.recover(cache);
            boolean current = Planner.sameCacheVersion(
                    Inspector.readSmall(layout.cacheVersionFile()), manifest.cache().version());
            // A matching version alone is not enough; the cache must also be usable, otherwise it
            // is reinstalled.
            if (current && installer.usable(cache)) {
                return;
            }
            if (archive == null) {
                // The cache blob is fetched here only when apply didn't download it and the
                // installed cache turned out stale or unusable.
                archive = downloader.fetchAll(List.of(request(manifest.cache().blob())), listener)
                        .get(manifest.cache().blob().sha256());
            }
            listener.update(Progress.step(Progress.Phase.INSTALLING_CACHE, 0));
            try {
                installer.install(archive, manifest.cache().blob().sha256(), cache,
                        manifest.cache().version());
            } catch (IOException e) {
                // A cache held by another client is reported as something to close.
                if (String.valueOf(e.getMessage()).contains("Another client")) {
                    throw new InUseException("The game cache is in use. Close ZALTALIX and try again.", e);
                }
                throw e;
            }
            if (!installer.usable(cache)) {
                throw new IOException("The game cache is not usable after installation.");
            }
        } finally {
            // The archive is deleted on every exit, including one fetched here and after a failed
            // install, so a retry downloads it again.
            if (archive != null) {
                Files.deleteIfExists(archive);
            }
        }
    }

    private void switchPointer(Manifest manifest) throws IOException {
        // Equal values mean the release is already active, and the previous-release file stays as
        // it was.
        String desired = ReleaseMarker.pointer(manifest);
        Path pointer = layout.clientRelease();
        String current = Inspector.readSmall(pointer);
        if (desired.equals(current)) {
            return;
        }
        if (current != null) {
            // The old value is saved first, so prune keeps that release and its runtime as the
            // fallback.
            Fs.writeAtomic(layout.previousClientRelease(), current);
        }
        Fs.writeAtomic(pointer, desired);
    }

    private void prune(Manifest manifest) {
        Set<String> keepReleases = new HashSet<>(List.of(manifest.client().release()));
        Set<String> keepRuntimes = new HashSet<>(List.of(manifest.runtime().id()));
        // The previous pointer's libraries and launcher.runtime values name the release directory
        // and runtime to keep; when they are absent only the current ones are kept.
        String previous = Inspector.pointerValue(layout.previousClientRelease(), "libraries");
        String previousRuntime = Inspector.pointerValue(layout.previousClientRelease(),
                "launcher.runtime");
        if (previous != null) {
            keepReleases.add(previous);
        }
        if (previousRuntime != null) {
            keepRuntimes.add(previousRuntime);
        }
        // Only lib- directories are considered in the client directory, while every runtime
        // directory not kept is removed.
        pruneDir(layout.clientDir(), name -> name.startsWith("lib-") && !keepReleases.contains(name));
        pruneDir(layout.runtimesDir(), name -> !keepRuntimes.contains(name));
    }

    private void cleanLeftovers() {
        // Removes the staging and old directories of builds that never finished, in both the
        // client and runtimes directories.
        pruneDir(layout.clientDir(), name -> name.startsWith("lib-")
                && (name.contains(".staging-") || name.contains(".old-")));
        pruneDir(layout.runtimesDir(), name -> name.contains(".staging-") || name.contains(".old-"));
    }

    private static void pruneDir(Path dir, Predicate<String> remove) {
        // A missing directory means there is nothing to prune.
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> entries = Files.list(dir)) {
            entries.filter(Files::isDirectory)
                    .filter(path -> remove.test(path.getFileName().toString()))
                    .forEach(path -> {
                        // Deleted when possible; a tree still in use stays where it is
                        // and a later prune removes it instead.
                        if (!Fs.deleteTree(path)) {
                            LOG.info("Could not remove " + path + " yet (in use?)");
                        }
                    });
        } catch (IOException e) {
            // A listing failure is only logged at FINE; pruning never fails an update.
            LOG.log(Level.FINE, "Prune failed", e);
        }
    }

    public String propertiesText(Manifest manifest) {
        // The same text is given to every inspection and written by apply, so the installed
        // properties are compared with exactly what would be written.
        URI manifestUrl = config.manifestUrl();
        return ClientProperties.render(ClientProperties.filter(manifest.properties(),
                ManifestService.blobUrl(manifestUrl, manifest.cache().blob().sha256()).toString(),
                ManifestService.cacheVersionUrl(manifestUrl).toString()));
    }

    public LaunchSpec launchSpec(VerifiedManifest installed, Settings settings, int heapCapMb) {
        // The host JVM takes precedence; otherwise the runtime directory named by the installed
        // manifest is used.
        Path runtime = hostRuntime != null ? hostRuntime
                : layout.runtimeDir(installed.manifest().runtime().id());
        return LaunchSpec.of(layout, installed.manifest(), settings, windows, runtime, heapCapMb);
    }

    public InstallLayout layout() {
        return layout;
    }
}
