/*
 * Test fixture for the release and update tests: a release key pair made by keygen, a client
 * build made by the stand-in script stubs/client/make-client-build.sh, a launcher jar that
 * trusts the key, and publish runs of them into a host folder, all through ReleaseTool.
 */
package com.zaltalix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltalix.launcher.core.Signatures;
import com.zaltalix.launcher.release.ReleaseTool;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class TestReleases {
    public final Path privateKey;
    public final Path publicKey;
    public final Path client;
    public final Path launcherJar;

    public TestReleases(Path dir, String launcherVersion) throws IOException, InterruptedException {
        privateKey = dir.resolve("keys/release-private.pem");
        publicKey = dir.resolve("keys/release-public.key");
        assertEquals(0, ReleaseTool.run("keygen", "--out", privateKey.toString(),
                "--public-out", publicKey.toString()));
        client = makeClientBuild(dir.resolve("client"));
        launcherJar = dir.resolve("ZALTALIX.jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(launcherJar))) {
            entry(zip, "zaltalix/launcher.properties", "version=" + launcherVersion + "\n");
            entry(zip, "zaltalix/release-public.key", Files.readString(publicKey));
        }
    }

    public PublicKey key() throws IOException {
        return Signatures.decodePublic(Files.readString(publicKey));
    }

    /** publish with this fixture's client, keys and launcher jar, plus the extra options. */
    public String[] publishArgs(Path host, String... extra) {
        List<String> args = new ArrayList<>(List.of("publish", "--client", client.toString(),
                "--out", host.toString(), "--key", privateKey.toString(), "--public-key", publicKey.toString(),
                "--site", "https://zaltalix.example", "--game-host", "127.0.0.1",
                "--launcher-jar", launcherJar.toString()));
        args.addAll(List.of(extra));
        return args.toArray(String[]::new);
    }

    /** Runs the stand-in client build script with this JVM's JDK. */
    public static Path makeClientBuild(Path out) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder("bash", "stubs/client/make-client-build.sh", out.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        assertEquals(0, builder.start().waitFor());
        return out;
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
