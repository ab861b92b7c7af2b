/*
 * The player's launcher settings, kept in a small properties file: the client's memory in GB
 * (one of the three choices the settings panel shows), the software renderer switch and whether
 * the launcher closes once the game starts. A missing or unreadable file gives the defaults.
 */
package com.zaltalix.launcher.core;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.IntStream;

/** What the player chose in Settings. */
public record Settings(int memoryGb, boolean softwareRenderer, boolean closeOnLaunch) {

    /** The memory choices the settings panel lays out, in GB. */
    public static final int[] MEMORY_CHOICES = {2, 4, 8};

    /** 2 GB, as the manifest's -Xmx2g, and both switches off. */
    public static final Settings DEFAULTS = new Settings(2, false, false);

    public Settings withMemoryGb(int memoryGb) {
        return new Settings(memoryGb, softwareRenderer, closeOnLaunch);
    }

    public Settings withSoftwareRenderer(boolean softwareRenderer) {
        return new Settings(memoryGb, softwareRenderer, closeOnLaunch);
    }

    public Settings withCloseOnLaunch(boolean closeOnLaunch) {
        return new Settings(memoryGb, softwareRenderer, closeOnLaunch);
    }

    /** DEFAULTS when the file is missing or unreadable; never throws. */
    public static Settings load(Path file) {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
            int memory = Integer.parseInt(p.getProperty("memoryGb", "").strip());
            if (IntStream.of(MEMORY_CHOICES).noneMatch(choice -> choice == memory)) {
                return DEFAULTS;
            }
            return new Settings(memory, Boolean.parseBoolean(p.getProperty("softwareRenderer", "").strip()),
                    Boolean.parseBoolean(p.getProperty("closeOnLaunch", "").strip()));
        } catch (IOException | RuntimeException unreadable) {
            return DEFAULTS;
        }
    }

    public void save(Path file) throws IOException {
        Fs.writeAtomic(file, "memoryGb=" + memoryGb + "\nsoftwareRenderer=" + softwareRenderer
                + "\ncloseOnLaunch=" + closeOnLaunch + "\n");
    }
}
