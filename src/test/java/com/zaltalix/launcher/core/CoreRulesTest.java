/*
 * The rules the release and update jobs rest on: what a manifest may name, which addresses may be
 * fetched, how versions compare, that archives and relative paths stay inside their folder, that
 * signatures bind the data to the key, and how settings and client properties are kept.
 */
package com.zaltalix.launcher.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plain unit checks of core helpers. The only shared state is the per-test temp folder dir.
 */
class CoreRulesTest {
    @TempDir Path dir;

    /**
     * A valid blob reference: 64 lowercase hex characters ("ab" repeated 32 times) and size 10.
     * Every blob field reuses it, so a refusal can only come from the field a case changes.
     */
    private static final Manifest.Blob BLOB = new Manifest.Blob("ab".repeat(32), 10);
    /**
     * The valid baseline manifest. Each refused case alters one field of its JSON form and expects
     * parsing to fail.
     */
    private static final Manifest MANIFEST = new Manifest(1, "live", 7, "2026-12-01T00:00:00Z",
            new Manifest.Launcher("1.2.0", "1.0.0", BLOB, "https://zaltalix.example/download"),
            new Manifest.Runtime("jre-21.0.5-abababab", 21, BLOB),
            new Manifest.Client("lib-1", 1, "Main", List.of("-Xmx2g"),
                    List.of(new Manifest.ClientFile("azura-client-1.0.jar", BLOB))),
            new Manifest.Cache("1", BLOB), Map.of("server.host", "127.0.0.1"));

    @SuppressWarnings("unchecked")
    private static void refused(Consumer<Map<String, Object>> change) {
        Map<String, Object> json = MANIFEST.toJson();
        // The change is applied to the JSON map, which is then written back to bytes, so parse
        // sees the baseline with just that change.
        change.accept(json);
        byte[] bytes = Json.write(json).getBytes(StandardCharsets.UTF_8);
        // A refusal must surface as IllegalArgumentException; any other exception type, or a
        // successful parse, fails the case.
        assertThrows(IllegalArgumentException.class, () -> Manifest.parse(bytes));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> part(Map<String, Object> json, String key) {
        // JSON objects come back typed as Object, so nested parts are cast to maps and lists here.
        return (Map<String, Object>) json.get(key);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> files(Map<String, Object> json) {
        return (List<Object>) part(json, "client").get("files");
    }

    @Test
    void aManifestRoundTripsAndUnsafeOnesAreRefused() {
        // Writing and then parsing must give back an equal manifest, so toJson and parse keep
        // every field.
        assertEquals(MANIFEST, Manifest.parse(Json.write(MANIFEST.toJson()).getBytes(StandardCharsets.UTF_8)));
        // One change per line: an unknown format number, a client release with "..", a runtime id
        // of "..", an uppercase hash, a non-numeric minimum version, a file name climbing out with
        // "../", the name other.jar, and the same file listed twice.
        refused(json -> json.put("format", 2));
        refused(json -> part(json, "client").put("release", "../lib-1"));
        refused(json -> part(json, "runtime").put("id", ".."));
        // "AB" repeated 32 times is the same hash in uppercase; its refusal shows hashes must be
        // lowercase hex.
        refused(json -> part(part(json, "cache"), "blob").put("sha256", "AB".repeat(32)));
        refused(json -> part(json, "launcher").put("minimum", "1.0-beta"));
        refused(json -> ((Map<String, Object>) files(json).get(0)).put("name", "../azura-client-1.0.jar"));
        refused(json -> ((Map<String, Object>) files(json).get(0)).put("name", "other.jar"));
        refused(json -> part(json, "client").put("files", new ArrayList<>(List.of(files(json).get(0), files(json).get(0)))));
    }

    @Test
    void onlyHttpsOrLoopbackHttpIsAllowed() {
        assertTrue(UrlPolicy.isAllowed("https://zaltalix.example/news"));
        assertTrue(UrlPolicy.isAllowed("http://127.0.0.1:8431/launcher/live/manifest.json"));
        assertTrue(UrlPolicy.isAllowed("http://[::1]/x"));
        assertFalse(UrlPolicy.isAllowed("http://zaltalix.example/"));
        assertFalse(UrlPolicy.isAllowed("http://127.0.0.1.zaltalix.example/"));
        assertFalse(UrlPolicy.isAllowed("javascript:alert(1)"));
        // browsable returns null for a file: address instead of throwing.
        assertNull(UrlPolicy.browsable("file:///etc/passwd"));
    }

    @Test
    void versionsCompareByNumberAndJavaVersionsAreRead() {
        // Parts compare as numbers, so 10 beats 9 even though "1.10" sorts before "1.9" as text. A
        // missing part counts as zero, so 2.3 equals 2.3.0, and a non-numeric part throws.
        assertTrue(Versions.compare("1.10.0", "1.9") > 0);
        assertEquals(0, Versions.compare("2.3", "2.3.0"));
        assertThrows(IllegalArgumentException.class, () -> Versions.compare("2.x", "2"));
        // The old "1.8.0_392" form maps to major 8, and the JAVA_VERSION line of a release file
        // gives 17. A release file without that line throws.
        assertEquals(8, Versions.javaMajor(Versions.javaVersionFromCommandOutput("java version \"1.8.0_392\"\n")));
        assertEquals(17, Versions.javaMajor(Versions.javaVersionFromReleaseFile("IMPLEMENTOR=x\nJAVA_VERSION=\"17.0.9+9\"\n")));
        assertThrows(IllegalArgumentException.class, () -> Versions.javaVersionFromReleaseFile("JAVA_HOME=x"));
    }

    @Test
    void archivesAndPathsStayInsideTheirFolder() throws IOException {
        Path zip = dir.resolve("evil.zip");
        // One ordinary entry and one entry named "../escaped.txt". Both are empty, and the
        // stream's close finishes the archive.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ok.txt"));
            out.putNextEntry(new ZipEntry("../escaped.txt"));
        }
        assertThrows(IOException.class, () -> Zips.extract(zip, dir.resolve("out"), new Zips.Limits(10, 100)));
        // The escaping entry must not have been written into dir, which is the parent of the out
        // folder.
        assertFalse(Files.exists(dir.resolve("escaped.txt")));
        assertThrows(IOException.class, () -> Zips.extract(zip, dir.resolve("few"), new Zips.Limits(1, 100)));
        // "a/../../b" normalises to "../b", outside dir, and throws. "a/./b" resolves to dir/a/b.
        assertThrows(IOException.class, () -> Fs.within(dir, "a/../../b"));
        assertEquals(dir.resolve("a/b"), Fs.within(dir, "a/./b"));
    }

    @Test
    void aZippedFolderIsTheSameBytesEveryTime() throws IOException {
        Path folder = Files.createDirectories(dir.resolve("runtime/bin"));
        Files.writeString(folder.resolve("java"), "x");
        Zips.zipDeterministic(dir.resolve("runtime"), dir.resolve("1.zip"));
        // Between the two zips only the file's modification time changes. Equal SHA-256 hashes
        // show that timestamps do not reach the archive bytes.
        Files.setLastModifiedTime(folder.resolve("java"), FileTime.fromMillis(0));
        Zips.zipDeterministic(dir.resolve("runtime"), dir.resolve("2.zip"));
        assertEquals(Hashes.sha256(dir.resolve("1.zip")), Hashes.sha256(dir.resolve("2.zip")));
    }

    @Test
    void signaturesBindTheBytesToTheKey() {
        KeyPair pair = Signatures.generate();
        byte[] data = "manifest".getBytes(StandardCharsets.UTF_8);
        // A newline is appended to the signature, and verify still accepts it.
        String signature = Signatures.sign(pair.getPrivate(), data) + "\n";
        // The public key survives an encode and decode round trip and still verifies.
        assertTrue(Signatures.verify(Signatures.decodePublic(Signatures.encodePublic(pair.getPublic())), data, signature));
        // One changed letter in the data, a different key, and text that is not base64 each make
        // verify return false rather than throw.
        assertFalse(Signatures.verify(pair.getPublic(), "manifesT".getBytes(StandardCharsets.UTF_8), signature));
        assertFalse(Signatures.verify(Signatures.generate().getPublic(), data, signature));
        assertFalse(Signatures.verify(pair.getPublic(), data, "not base64!"));
        assertFalse(Signatures.matches(pair.getPrivate(), Signatures.generate().getPublic()));
    }

    @Test
    void settingsAreKeptAndBadFilesGiveDefaults() throws IOException {
        Path file = dir.resolve("settings.properties");
        // The with-methods give a changed Settings value. Saving it and loading it back must give
        // an equal value.
        Settings chosen = Settings.DEFAULTS.withMemoryGb(8).withCloseOnLaunch(true);
        chosen.save(file);
        assertEquals(chosen, Settings.load(file));
        Files.writeString(file, "memoryGb=lots\n");
        // One unreadable value makes load return the full defaults, not just a default for that
        // field. A file that does not exist gives the defaults too.
        assertEquals(Settings.DEFAULTS, Settings.load(file));
        assertEquals(Settings.DEFAULTS, Settings.load(dir.resolve("missing")));
    }

    @Test
    void clientPropertiesReadBackAndTheServerIsChecked() throws IOException {
        Map<String, String> filtered = ClientProperties.filter(
                Map.of("server.host", "play.zaltalix.example", "server.port", "9421", "evil", "x", "website", "https://a b"),
                "http://127.0.0.1/blobs/c", "http://127.0.0.1/live/cache-version.txt");
        Properties read = new Properties();
        // Loading render's output with java.util.Properties must give back exactly the filtered
        // map, so render escapes values the way Properties reads them.
        read.load(new StringReader(ClientProperties.render(filtered)));
        assertEquals(filtered, Map.copyOf((Map) read));
        // The key "evil" is dropped by filter.
        assertNull(read.getProperty("evil"));

        // Port 65535 passes and 65536 is refused, as is a host containing a space.
        ClientProperties.requireValidServer(Map.of("server.host", "10.0.0.1", "server.port", "65535"));
        assertThrows(IllegalArgumentException.class,
                () -> ClientProperties.requireValidServer(Map.of("server.host", "a b", "server.port", "1")));
        assertThrows(IllegalArgumentException.class,
                () -> ClientProperties.requireValidServer(Map.of("server.host", "a", "server.port", "65536")));
    }
}
