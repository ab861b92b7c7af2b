/*
 * Makes a Java 21 runtime available under the data directory, downloading it only when no verified
 * install exists. provision checks ready, takes an exclusive lock on java/.lock, checks again,
 * then install runs the chain. resolve and parse pick and validate an asset from the API, JRE
 * before JDK. The archive is downloaded, then verify checks its size and SHA-256. unzip or untar
 * unpacks it into a random staging directory, and findHome, releaseMajor and probe locate, check
 * and start the runtime. Only after that is the marker written and staging moved onto the install
 * dir, and since ready is the sole reader of the marker, nothing counts as installed before that
 * move.
 */
package com.zaltalix.launcher.boot;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Provisions a self-contained Eclipse Temurin 21 runtime from the Adoptium
 * API into {@code <dataDir>/java/}. Verifies size + SHA-256 from the
 * API, unpacks with path sanitization, finds the runtime home, probes it
 * once, and leaves a {@code .hn-java} marker written LAST so a
 * half-unpacked tree is never trusted. Cleans up old staging
 * directories on the next run. Falls back from the JRE to the JDK
 * when the JRE lookup fails.
 */
public final class JavaProvisioner {

    /** Runtime floor (Java 21 LTS). */
    public static final int MAJOR = 21;
    /** UI callback: stages and download progress. */
    public interface Ui extends Net.Progress {
        void stage(String text);
    }
    static final String DEFAULT_API = "https://api.adoptium.net";
    /**
     * 10L << 20 is 10,485,760 bytes and 512L << 20 is 536,870,912; parse rejects any package whose
     * listed size falls outside this band.
     */
    private static final long MIN_SIZE = 10L << 20;        // 10 MB sanity floor
    private static final long MAX_SIZE = 512L << 20;       // 512 MB sanity ceiling
    /**
     * Shared by unzip and untar; the count is raised before the check, so the 20,001st entry
     * aborts the install.
     */
    private static final int MAX_ENTRIES = 20_000;
    /**
     * The marker's lines are the home path relative to the install dir (empty when the home is the
     * install dir itself), the version and the checksum; only the first line is read back.
     */
    static final String READY = ".hn-java";

    private final Platform platform;
    private final String api;
    private final BootLog log;
    final Net net;
    // Lower bound of the plausible package size; package-private so it can be adjusted.
    long minSize = MIN_SIZE;

    public JavaProvisioner(Platform platform, String apiBase, BootLog log) {
        this.platform = platform;
        // Trailing slashes are stripped so the path appended in resolve starts with exactly one
        // slash; a base ending in "//" loses both.
        this.api = apiBase == null || apiBase.trim().isEmpty()
                ? DEFAULT_API : apiBase.trim().replaceAll("/+$", "");
        this.log = log;
        this.net = new Net(platform.windows(), log);
    }

    public Path javaDir() { return platform.dataDir.resolve("java"); }

    /**
     * The name joins MAJOR with the platform's string form.
     */
    Path installDir() { return javaDir().resolve("temurin-" + MAJOR + "-" + platform); }

    /** The verified runtime home, or null when not yet provisioned.
     *  A marker whose target is missing, outside the install dir, or older
     *  than {@link #MAJOR} is treated as absent. */
    public Path ready() {
        Path install = installDir();
        Path marker = install.resolve(READY);
        try {
            if (!Files.isRegularFile(marker)) return null;
            // Only the first marker line matters; an empty file yields an empty string, which
            // means the install dir itself is the home.
            String rel = new String(Files.readAllBytes(marker), StandardCharsets.UTF_8)
                    .split("\n")[0].trim();
            Path home = rel.isEmpty() ? install : install.resolve(rel).normalize();
            // normalize followed by startsWith rejects a relative path such as "../x" that climbs
            // out of the install dir.
            if (!home.startsWith(install)) return null;
            if (!Files.isRegularFile(platform.javaExecutable(home, false))) return null;
            // releaseMajor gives 0 for a missing or unparsable release file, so such a home also
            // counts as absent.
            if (releaseMajor(home) < MAJOR) return null;
            return home;
        } catch (IOException | RuntimeException e) {
            log.line("Provisioned Java at " + install + " is unusable: " + e);
            return null;
        }
    }

    /** Make Java available: download+verify+unpack+probe when absent,
     *  always under a file lock so only one process provisions. */
    public Path provision(Ui ui) throws IOException {
        Path existing = ready();
        if (existing != null) return existing;
        // The lock file lives in javaDir, which must exist before RandomAccessFile can create it
        // there.
        Files.createDirectories(javaDir());
        // lock() blocks until another process holding the lock releases it; try-with-resources
        // releases the lock and closes the file on every exit, including exceptions from install.
        try (RandomAccessFile raf = new RandomAccessFile(javaDir().resolve(".lock").toFile(), "rw");
             FileLock lock = raf.getChannel().lock()) {
            existing = ready();   // re-check: another run may have just provisioned
            if (existing != null) return existing;
            return install(ui);
        }
    }

    /** Asset metadata for the current platform. */
    static final class Package {
        final URL link; final String sha256, name, version; final long size;
        Package(URL link, String sha256, long size, String name, String version) {
            this.link = link; this.sha256 = sha256; this.size = size;
            this.name = name; this.version = version;
        }
    }

    Package resolve() throws IOException {
        IOException last = null;
        for (String image : new String[] {"jre", "jdk"}) {   // JRE first, fall back to JDK
            // os and arch go into the query unencoded; parse re-checks them against every returned
            // entry anyway.
            URL url = new URL(api + "/v3/assets/latest/" + MAJOR + "/hotspot"
                    + "?os=" + platform.os + "&architecture=" + platform.arch
                    + "&image_type=" + image + "&vendor=eclipse");
            try {
                // A null from parse means no entry matched, which counts as a failure for this
                // image so the loop moves on to the JDK.
                Package p = parse(net.getText(url, 1 << 20), image);
                if (p != null) return p;
                last = new IOException("Adoptium lists no Java " + MAJOR + " " + image
                        + " for " + platform);
            } catch (IllegalArgumentException bad) {
                // A broken API answer (wrong shape, bad size/URL/checksum)
                // becomes an IOException.
                last = new IOException("Adoptium's answer was unreadable: " + bad.getMessage());
            } catch (IOException unreachable) {
                last = unreachable;
            }
            log.line("Java lookup (" + image + ") failed: " + last.getMessage());
        }
        // last is never null here: each iteration either returns or assigns it, and when both fail
        // the JDK error is the one thrown.
        throw last;
    }

    /** Parse Adoptium's JSON array; pick the entry for our os/arch/image.
     *  Everything the download will depend on is validated here: checksum,
     *  size (plausibility band), package type and that the link is https
     *  everywhere except a loopback API. */
    Package parse(String json, String image) throws IOException {
        Object root = MiniJson.parse(json);
        if (!(root instanceof List)) throw new IllegalArgumentException("expected a list");
        for (Object o : (List<?>) root) {
            Map<String, Object> asset = MiniJson.obj(o, "asset");
            Map<String, Object> binary = MiniJson.obj(asset.get("binary"), "binary");
            // Entries for another os, arch or image type are skipped, not rejected; the first
            // match is validated and returned, and later entries are never looked at.
            if (!platform.os.equals(binary.get("os"))
                    || !platform.arch.equals(binary.get("architecture"))
                    || !image.equals(binary.get("image_type"))) continue;
            Map<String, Object> pkg = MiniJson.obj(binary.get("package"), "package");
            String name = MiniJson.str(pkg, "name");
            // Lowercased so an uppercase hex checksum still passes the SHA256 pattern.
            String sha = MiniJson.str(pkg, "checksum").toLowerCase(Locale.ROOT);
            long size = MiniJson.num(pkg, "size");
            // A malformed link throws MalformedURLException, an IOException, so resolve reports it
            // like a network failure rather than as an unreadable answer.
            URL link = new URL(MiniJson.str(pkg, "link"));
            // version stays empty when semver is missing; it is only used in log lines, the UI
            // stage text and the marker.
            String version = "";
            Object ver = asset.get("version");
            if (ver instanceof Map && ((Map<?, ?>) ver).get("semver") instanceof String)
                version = (String) ((Map<?, ?>) ver).get("semver");
            if (!SHA256.matcher(sha).matches())
                throw new IllegalArgumentException("bad checksum");
            if (size < minSize || size > MAX_SIZE)
                throw new IllegalArgumentException("implausible size " + size);
            // Plain http passes only when both the link and the configured API base are loopback;
            // a remote API pointing at an http link is always refused.
            boolean secure = link.getProtocol().equals("https")
                    || (Net.isLoopback(link) && isLoopbackApi());
            if (!secure) throw new IllegalArgumentException("download link is not https");
            // The extension must agree with install, which sends ".zip" names to unzip and
            // everything else to untar.
            String expectedExt = platform.windows() ? ".zip" : ".tar.gz";
            if (!name.endsWith(expectedExt)) {
                throw new IllegalArgumentException("unexpected package " + name);
            }
            return new Package(link, sha, size, name, version);
        }
        return null;
    }

    private boolean isLoopbackApi() {
        try {
            return Net.isLoopback(new URL(api));
        } catch (IOException e) {
            return false;
        }
    }

    private Path install(Ui ui) throws IOException {
        ui.stage("Finding the right Java for this computer\u2026");
        Package p = resolve();
        log.line("Installing Java " + p.version + " (" + p.name + ", "
                + p.size + " bytes) from " + p.link);
        Path install = installDir();
        // Random 8-character suffixes keep the staging and archive names distinct across runs.
        Path staging = javaDir().resolve(".staging-" + UUID.randomUUID().toString().substring(0, 8));
        Path archive = javaDir().resolve(".download-" + UUID.randomUUID().toString().substring(0, 8)
                + (platform.windows() ? ".zip" : ".tar.gz"));
        // Runs before this run's staging dir and archive exist, so it only removes leftovers from
        // earlier, interrupted runs.
        cleanLeftovers();
        try {
            ui.stage("Downloading Java " + MAJOR + " ("
                    + (p.size >> 20) + " MB, one time only)\u2026");
            net.download(p.link, archive, p.size + 1, p.size, ui);

            ui.stage("Checking the download\u2026");
            // Size and checksum are checked on the finished file before anything is unpacked.
            verify(archive, p.sha256, p.size);

            ui.stage("Unpacking Java\u2026");
            Files.createDirectories(staging);
            if (p.name.endsWith(".zip")) unzip(archive, staging); else untar(archive, staging);

            Path home = findHome(staging);
            if (home == null) {
                throw new IOException("The Java download has no bin"
                        + (platform.windows() ? "\\java.exe" : "/java"));
            }
            // Sets execute bits for all users on every bin entry and on lib/jspawnhelper, which
            // probe needs in order to start java.
            if (!platform.windows()) markExecutable(home);
            // The version is checked from the unpacked release file, independently of the version
            // the API answer claimed.
            int major = releaseMajor(home);
            if (major < MAJOR) {
                throw new IOException("The Java download is Java " + major + ", not " + MAJOR);
            }

            ui.stage("Starting Java\u2026");
            probe(home);

            // Marker LAST: only a fully validated tree gets trusted.
            String rel = staging.relativize(home).toString().replace('\\', '/');
            Files.write(staging.resolve(READY),
                    (rel + "\n" + p.version + "\n" + p.sha256 + "\n").getBytes(StandardCharsets.UTF_8));

            // An existing install (for example one ready rejected) is removed first, since an
            // atomic move onto an existing directory may fail.
            if (Files.exists(install)) deleteTree(install);
            moveWithRetry(staging, install);

            // Re-reads the result through ready, so the new install passes exactly the checks
            // every later run will apply.
            Path ready = ready();
            if (ready == null) throw new IOException("Java was installed but cannot be found afterwards");
            log.line("Java " + p.version + " ready at " + ready);
            return ready;
        } finally {
            Files.deleteIfExists(archive);
            if (Files.exists(staging)) deleteTree(staging);
        }
    }

    /** Atomic move, retried up to ten times with growing pauses, then gives up. */
    private static void moveWithRetry(Path from, Path to) throws IOException {
        // Attempt n sleeps 300·n ms, so nine pauses of 300 to 2,700 ms add up to 13,500 ms before
        // the tenth failure is rethrown.
        int attempt = 1;
        while (true) {
            try {
                Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
                return;
            } catch (IOException e) {
                if (attempt >= 10) throw e;
                try {
                    Thread.sleep(300L * attempt);
                    attempt++;
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored and the move's own error is rethrown instead
                    // of retrying.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /**
     * Errors are ignored, including a missing directory; deleteTree also swallows failures, so one
     * stuck entry does not stop the rest.
     */
    private void cleanLeftovers() {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(javaDir())) {
            for (Path p : stream) {
                String name = p.getFileName().toString();
                if (name.startsWith(".staging-") || name.startsWith(".download-")) deleteTree(p);
            }
        } catch (IOException ignored) { }
    }

    /** Size exact, SHA-256 matches. */
    static void verify(Path file, String sha256, long size) throws IOException {
        // Size is checked first, so a short or oversized file fails without being hashed.
        long actual = Files.size(file);
        if (actual != size) {
            throw new IOException("The Java download is incomplete (" + actual + " of " + size + " bytes)");
        }
        String digest = sha256(file);
        if (!digest.equalsIgnoreCase(sha256)) {
            throw new IOException("The Java download is damaged (checksum mismatch)");
        }
    }

    static String sha256(Path file) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[1 << 16];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte give 64 characters; verify compares them ignoring
        // case.
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Zip-slip-safe unpack: every entry must resolve inside the target. */
    static void unzip(Path archive, Path target) throws IOException {
        // Each entry name has backslashes turned into '/', is resolved against this normalized
        // root and normalized again, so "a/../../x" lands outside and is rejected; a name that
        // normalizes to the root itself, such as "./", is rejected too.
        Path root = target.toAbsolutePath().normalize();
        long total = 0;
        int count = 0;
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(archive))) {
            ZipEntry entry;
            byte[] buf = new byte[1 << 16];
            while ((entry = zin.getNextEntry()) != null) {
                if (++count > MAX_ENTRIES) throw new IOException("The Java download has too many files");
                Path out = root.resolve(entry.getName().replace('\\', '/')).normalize();
                if (!out.startsWith(root) || out.equals(root)) {
                    throw new IOException("Unsafe path in the Java download: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                    continue;
                }
                // Parents are created for every file because an archive may list files without
                // separate directory entries.
                Files.createDirectories(out.getParent());
                try (OutputStream os = Files.newOutputStream(out)) {
                    int n;
                    while ((n = zin.read(buf)) > 0) {
                        total += n;
                        // total counts uncompressed bytes across all entries; passing 1L << 31
                        // (2,147,483,648) anywhere aborts, leaving partial files for install's
                        // finally to delete.
                        if (total > 1L << 31) throw new IOException("The Java download unpacks to more than 2 GB");
                        os.write(buf, 0, n);
                    }
                }
            }
        }
    }

    /** Lists the tarball first and rejects absolute, ".." or backslash
     *  entries before extracting it into the target. */
    private void untar(Path archive, Path target) throws IOException {
        // tar -t only lists names, with a 120-second limit; run throws on a non-zero exit, so a
        // corrupt tarball fails here before extraction.
        List<String> listing = run(new String[] {"tar", "-tzf", archive.toString()}, 120);
        int count = 0;
        for (String name : listing) {
            if (name.isEmpty()) continue;
            if (++count > MAX_ENTRIES) throw new IOException("The Java download has too many files");
            // Rejects names starting with '/', containing ".." anywhere (including inside a name
            // such as "a..b") or containing a backslash.
            if (name.startsWith("/") || name.contains("..") || name.contains("\\")) {
                throw new IOException("Unsafe path in the Java download: " + name);
            }
        }
        // Extraction into the staging dir gets up to 300 seconds.
        run(new String[] {"tar", "-xzf", archive.toString(), "-C", target.toString()}, 300);
    }

    private List<String> run(String[] command, int timeoutSeconds) throws IOException {
        // Output goes to a temp file rather than a pipe, so the child never stalls on a full pipe
        // buffer; stderr is merged in, and its first line becomes the error text.
        Path out = Files.createTempFile("hn-boot-run", ".txt");
        Process p = new ProcessBuilder(command)
                .redirectErrorStream(true).redirectOutput(out.toFile()).start();
        try {
            if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS))
                throw new IOException(command[0] + " did not finish");
            List<String> lines = Files.readAllLines(out, StandardCharsets.UTF_8);
            if (p.exitValue() != 0) {
                throw new IOException(command[0] + " failed: "
                        + (lines.isEmpty() ? "exit " + p.exitValue() : lines.get(0)));
            }
            return lines;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        } finally {
            // Runs on every exit, including a timeout, so a hung child is killed and the temp file
            // removed.
            if (p.isAlive()) p.destroyForcibly();
            Files.deleteIfExists(out);
        }
    }

    /** Find the runtime home up to four levels deep: the first directory
     *  holding bin/java plus a 'release' file. */
    Path findHome(Path staging) throws IOException {
        // A one-element array lets the anonymous visitor hand its result back to this method.
        final Path[] found = new Path[1];
        // With maxDepth 4, preVisitDirectory sees staging and directories up to three levels below
        // it; directories at depth 4 go to visitFile, which is not overridden.
        Files.walkFileTree(staging, EnumSet.noneOf(FileVisitOption.class), 4, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                Path java = platform.javaExecutable(dir, false);
                // Requiring a release file next to bin/java stops any other directory that merely
                // has a bin/java from being taken as the home.
                if (Files.isRegularFile(java) && Files.isRegularFile(dir.resolve("release"))) {
                    found[0] = dir;
                    return FileVisitResult.TERMINATE;
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return found[0];
    }

    private static void markExecutable(Path home) throws IOException {
        try (DirectoryStream<Path> bin = Files.newDirectoryStream(home.resolve("bin"))) {
            for (Path p : bin) p.toFile().setExecutable(true, false);
        }
        Path helper = home.resolve("lib").resolve("jspawnhelper");
        if (Files.isRegularFile(helper)) helper.toFile().setExecutable(true, false);
    }

    /** Major version from the 'release' file: JAVA_VERSION="21.0.7" → 21,
     *  JAVA_VERSION="1.8.0_…" → 8. */
    static int releaseMajor(Path home) throws IOException {
        Path release = home.resolve("release");
        if (!Files.isRegularFile(release)) return 0;
        String text = new String(Files.readAllBytes(release), StandardCharsets.UTF_8);
        // (?m) lets ^ match at every line start and the quote is optional. Trace: "21.0.7" gives
        // group 1 = 21; "1.8.0_x" gives 1 and 8, and the next line returns 8; a bare "21" leaves
        // group 2 null and returns 21.
        Matcher m = Pattern.compile("(?m)^JAVA_VERSION=\"?([0-9]+)(?:\\.([0-9]+))?").matcher(text);
        if (!m.find()) return 0;
        int first = Integer.parseInt(m.group(1));
        return first == 1 && m.group(2) != null ? Integer.parseInt(m.group(2)) : first;
    }

    /** One quiet run of java -version: confirms the binary actually starts. */
    private void probe(Path home) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(
                platform.javaExecutable(home, false).toString(), "-version");
        // The child's environment is passed through Relauncher.cleanEnvironment before start.
        Relauncher.cleanEnvironment(pb.environment());
        Path out = Files.createTempFile("hn-boot-probe", ".txt");
        pb.redirectErrorStream(true).redirectOutput(out.toFile());
        Process p = pb.start();
        try {
            if (!p.waitFor(60, TimeUnit.SECONDS)) throw new IOException("Java did not start within a minute");
            // java -version writes to stderr, which is merged into the same file, so text holds
            // the version banner.
            String text = new String(Files.readAllBytes(out), StandardCharsets.UTF_8).trim();
            if (p.exitValue() != 0) {
                throw new IOException("Java does not start (exit " + p.exitValue() + "): " + text);
            }
            // Newlines are replaced so the banner fits on one log line.
            log.line("Java probe: " + text.replace('\n', ' '));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        } finally {
            if (p.isAlive()) p.destroyForcibly();
            Files.deleteIfExists(out);
        }
    }

    /**
     * Exactly 64 lowercase hex characters; parse lowercases the checksum before matching.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    static void deleteTree(Path root) {
        if (!Files.exists(root)) return;
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Clears read-only flags, which on Windows otherwise block deleting the file.
                    file.toFile().setWritable(true);
                    Files.deleteIfExists(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    // postVisitDirectory runs after all children are gone, so the directory is
                    // empty when deleted; any failure ends the walk and the exception is swallowed
                    // below.
                    Files.deleteIfExists(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {
            // best effort
        }
    }
}
