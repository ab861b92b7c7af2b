/*
 * Test helper: makes a stand-in Java runtime home on Linux or macOS. Its bin/java is a shell script
 * that answers -version like a Java 21 on stderr and otherwise runs the given shell lines, and its
 * release file says JAVA_VERSION="21.0.5".
 */
package com.zaltalix.launcher.boot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

final class FakeJava {
    private FakeJava() {}

    static Path make(Path home, String otherwise) throws IOException {
        Path java = Files.createDirectories(home.resolve("bin")).resolve("java");
        Files.writeString(java, "#!/bin/sh\n"
                + "if [ \"$1\" = -version ]; then\n"
                + "    echo 'openjdk version \"21.0.5\" 2024-10-15' >&2\n"
                + "    exit 0\n"
                + "fi\n"
                + otherwise + "\n");
        java.toFile().setExecutable(true);
        Files.writeString(home.resolve("release"), "JAVA_VERSION=\"21.0.5\"\n");
        return home;
    }
}
