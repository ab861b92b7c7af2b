/*
 * The launcher's jobs through Updater as the program joins it: HttpTransport against a server on
 * 127.0.0.1 serving a folder written by ReleaseTool publish and the sample site feed, and the
 * stand-in client and its cache installer from stubs/client.
 */
package com.zaltalix.launcher.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;
import com.zaltalix.launcher.TestReleases;
import com.zaltalix.launcher.core.Hashes;
import com.zaltalix.launcher.core.InstallLayout;
import com.zaltalix.launcher.core.LauncherConfig;
import com.zaltalix.launcher.core.Manifest;
import com.zaltalix.launcher.core.Settings;
import com.zaltalix.launcher.release.ReleaseTool;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalInt;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server and the published release are static and built once for the class. Each test gets its
 * own install root, so installs do not carry over between tests.
 */
class UpdaterTest {
    /**
     * The JVM running the tests, passed as the host runtime. anOwnRuntimeIsInstalledAndThenReady
     * passes null instead.
     */
    private static final Path HOST_JAVA = Path.of(System.getProperty("java.home"));

    /**
     * The static TempDir lives for the whole class and holds the keys, the client build and the
     * served site.
     */
    @TempDir static Path shared;
    static HttpServer server;
    static URI site;
    static LauncherConfig config;

    /**
     * A per-test install folder handed to InstallLayout.
     */
    @TempDir Path root;

    @BeforeAll
    static void publishAndServe() throws Exception {
        // The published launcher is 2.0.0 and needs at least 1.0.0, the version the tests run as.
        TestReleases release = new TestReleases(shared, "2.0.0");
        Path served = shared.resolve("site");
        // Launcher files go under /launcher and the sample feed under /api/launcher, the paths the
        // config and SiteFeed fetch.
        assertEquals(0, ReleaseTool.run(release.publishArgs(served.resolve("launcher"), "--launcher-minimum", "1.0.0")));
        Files.createDirectories(served.resolve("api"));
        Files.copy(Path.of("stubs/site/api/launcher"), served.resolve("api/launcher"));
        // Port 0 binds a free loopback port, and OutputLevel.NONE keeps the server from logging
        // requests.
        server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                served, SimpleFileServer.OutputLevel.NONE);
        server.start();
        site = URI.create("http://127.0.0.1:" + server.getAddress().getPort());
        // The tests run as version 1.0.0, equal to the published minimum, so no launcher update is
        // forced.
        config = config(site, "1.0.0", release);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static LauncherConfig config(URI site, String version, TestReleases release) throws Exception {
        return new LauncherConfig(version, site, site.resolve("/launcher/live/manifest.json"), release.key());
    }

    private Updater updater(LauncherConfig config, Path hostRuntime) {
        return new Updater(config, new InstallLayout(root), new HttpTransport(config.version()),
                JavaRuntime.systemProbe(false), ClientCacheInstaller::open, false, 10L, hostRuntime);
    }

    private static VerifiedManifest install(Updater updater) throws Exception {
        // check(false) must report UpdateNeeded. orElseThrow fails the test if apply returns an
        // empty result.
        CheckResult.UpdateNeeded needed = assertInstanceOf(CheckResult.UpdateNeeded.class, updater.check(false));
        return updater.apply(needed.plan(), Progress.Listener.NONE).orElseThrow();
    }

    @Test
    void firstCheckInstallsAndTheNextIsReady() throws Exception {
        Updater updater = updater(config, HOST_JAVA);
        CheckResult.UpdateNeeded first = assertInstanceOf(CheckResult.UpdateNeeded.class, updater.check(false));
        // Against an empty root the plan counts as a first install.
        assertTrue(first.plan().firstInstall());
        updater.apply(first.plan(), Progress.Listener.NONE).orElseThrow();

        InstallLayout layout = updater.layout();
        assertEquals("1", Files.readString(layout.cacheVersionFile()));
        assertTrue(Files.readString(layout.clientProperties()).contains("server.host=127.0.0.1"));
        assertTrue(Files.readString(layout.clientRelease()).contains("libraries=lib-1"));
        assertInstanceOf(CheckResult.Ready.class, updater.check(false));
    }

    @Test
    void playStartsTheClient() throws Exception {
        Updater updater = updater(config, HOST_JAVA);
        VerifiedManifest installed = install(updater);
        Path log = updater.layout().logsDir().resolve("client.log");
        Process client = ClientProcess.start(updater.launchSpec(installed, Settings.DEFAULTS, 4096), log);
        try {
            // An empty result means the client was still running after 3000 ms. The log is also
            // passed as the failure message.
            assertEquals(OptionalInt.empty(), ClientProcess.exitWithin(client, 3_000));
            assertTrue(ClientProcess.readLog(log).contains("server.port=9421"), ClientProcess.readLog(log));
        } finally {
            // In finally, so the client process never outlives the test even when an assertion
            // fails.
            client.destroyForcibly().waitFor();
        }
    }

    @Test
    void repairRestoresADamagedJar() throws Exception {
        Updater updater = updater(config, HOST_JAVA);
        Manifest manifest = install(updater).manifest();
        Path jar = updater.layout().releaseDir("lib-1").resolve("azura-client-1.0.jar");
        // Overwrites the jar with zeros of the same length, so its size matches but its hash does
        // not.
        Files.write(jar, new byte[(int) Files.size(jar)]);

        // A plain check still reports Ready despite the damage. Only check(true) plans the repair.
        assertInstanceOf(CheckResult.Ready.class, updater.check(false));
        CheckResult.UpdateNeeded repair = assertInstanceOf(CheckResult.UpdateNeeded.class, updater.check(true));
        updater.apply(repair.plan(), Progress.Listener.NONE);
        // After the repair the jar's hash again equals the one the manifest lists for it.
        assertEquals(manifest.client().file("azura-client-1.0.jar").blob().sha256(), Hashes.sha256(jar));
    }

    @Test
    void offlineUsesTheInstalledRelease() throws Exception {
        install(updater(config, HOST_JAVA));
        int closedPort;
        // Binds a free port and closes the socket at once, leaving a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        URI down = URI.create("http://127.0.0.1:" + closedPort);
        LauncherConfig offline = new LauncherConfig("1.0.0", down, down.resolve("/launcher/live/manifest.json"),
                config.publicKey());
        // With the site unreachable, the result carries the release already installed in root.
        CheckResult.Offline result = assertInstanceOf(CheckResult.Offline.class, updater(offline, HOST_JAVA).check(false));
        assertEquals("lib-1", result.installed().manifest().client().release());
    }

    @Test
    void aLowerSequenceIsRefused() throws Exception {
        // Accepting Long.MAX_VALUE first makes any published sequence lower, so check must fail
        // with "older release".
        new StateStore(new InstallLayout(root).stateFile()).acceptSequence(Long.MAX_VALUE);
        CheckResult.Failed failed = assertInstanceOf(CheckResult.Failed.class, updater(config, HOST_JAVA).check(false));
        assertTrue(failed.message().contains("older release"), failed.message());
    }

    @Test
    void aMinimumAboveThisLauncherRequiresTheLauncherFirst() throws Exception {
        // Version 0.9.0 is below the published minimum of 1.0.0, so the plan must require the
        // launcher update and include its jar.
        LauncherConfig old = new LauncherConfig("0.9.0", site, config.manifestUrl(), config.publicKey());
        CheckResult.UpdateNeeded needed = assertInstanceOf(CheckResult.UpdateNeeded.class,
                updater(old, HOST_JAVA).check(false));
        assertTrue(needed.plan().launcherRequired());
        assertTrue(needed.plan().launcherJar());
    }

    @Test
    void aNewerLauncherIsFetchedForSelfUpdate() throws Exception {
        Updater updater = updater(config, HOST_JAVA);
        Manifest manifest = install(updater).manifest();
        // The published launcher 2.0.0 is newer than 1.0.0. newerJar returns its path in the
        // layout, keyed by the jar's sha256.
        assertEquals(updater.layout().launcherJar(manifest.launcher().jar().sha256()),
                SelfUpdate.newerJar(config, updater.layout()).orElseThrow());
    }

    @Test
    void anOwnRuntimeIsInstalledAndThenReady() throws Exception {
        // With no host runtime, the plan must download the runtime. After apply, its folder holds
        // a .hn-runtime file.
        Updater updater = updater(config, null);
        CheckResult.UpdateNeeded needed = assertInstanceOf(CheckResult.UpdateNeeded.class, updater.check(false));
        assertTrue(needed.plan().runtimeDownload());
        Manifest manifest = updater.apply(needed.plan(), Progress.Listener.NONE).orElseThrow().manifest();
        assertTrue(Files.isRegularFile(updater.layout().runtimeDir(manifest.runtime().id()).resolve(".hn-runtime")));
        assertInstanceOf(CheckResult.Ready.class, updater.check(false));
    }

    @Test
    void theFeedGivesTheWorldAndTheNews() throws Exception {
        SiteFeed.Feed feed = SiteFeed.fetch(new HttpTransport("1.0.0"), site);
        assertEquals(Boolean.TRUE, feed.world().online());
        assertNotEquals(-1, feed.world().players());
        // These values come from the sample feed copied from stubs/site/api/launcher: the world is
        // online, players is not -1, and there are four news items.
        assertEquals(4, feed.news().size());
    }
}
