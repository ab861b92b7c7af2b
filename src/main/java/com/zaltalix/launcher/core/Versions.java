/*
 * Reads and compares version strings: dotted launcher versions such as 2.3.0, compared part by
 * part as numbers, and Java versions as a runtime's release file or `java -version` print them,
 * reduced to their major release. Text that can't be read is an IllegalArgumentException.
 */
package com.zaltalix.launcher.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Dotted and Java version strings. */
public final class Versions {

    private static final Pattern DOTTED = Pattern.compile("\\d+(\\.\\d+)*");
    private static final Pattern RELEASE_FILE = Pattern.compile("(?m)^JAVA_VERSION=\"([^\"\\r\\n]+)\"");
    private static final Pattern COMMAND_OUTPUT = Pattern.compile("version \"([^\"\\r\\n]+)\"");
    private static final Pattern JAVA_MAJOR = Pattern.compile("(\\d+)(?:\\.(\\d+))?.*", Pattern.DOTALL);

    private Versions() {}

    /** Numbers joined by dots, such as 2.3.0. */
    public static boolean isDotted(String version) {
        return version != null && DOTTED.matcher(version).matches();
    }

    /** Numeric, part by part; a missing part counts as 0, so 2.3 equals 2.3.0. */
    public static int compare(String a, String b) {
        String[] left = dotted(a);
        String[] right = dotted(b);
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length ? Long.parseLong(left[i]) : 0;
            long r = i < right.length ? Long.parseLong(right[i]) : 0;
            if (l != r) {
                return Long.compare(l, r);
            }
        }
        return 0;
    }

    private static String[] dotted(String version) {
        if (!isDotted(version)) {
            throw new IllegalArgumentException("Not a dotted version: " + version);
        }
        return version.split("\\.");
    }

    /** The value of JAVA_VERSION="…" in a runtime's release file. */
    public static String javaVersionFromReleaseFile(String text) {
        return find(RELEASE_FILE, text, "No JAVA_VERSION in the release file");
    }

    /** The quoted version in `java -version` output. */
    public static String javaVersionFromCommandOutput(String output) {
        return find(COMMAND_OUTPUT, output, "No version in the java -version output");
    }

    private static String find(Pattern pattern, String text, String failure) {
        Matcher m = pattern.matcher(text);
        if (!m.find()) {
            throw new IllegalArgumentException(failure);
        }
        return m.group(1);
    }

    /** 21.0.7 gives 21, 1.8.0_392 gives 8, 17.0.9+9 gives 17. */
    public static int javaMajor(String version) {
        Matcher m = JAVA_MAJOR.matcher(version);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a Java version: " + version);
        }
        int first = Integer.parseInt(m.group(1));
        return first == 1 && m.group(2) != null ? Integer.parseInt(m.group(2)) : first;
    }
}
