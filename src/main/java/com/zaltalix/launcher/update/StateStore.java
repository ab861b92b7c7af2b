/*
 * Keeps the highest manifest sequence number accepted so far, in a properties file with one key. A
 * lower number can then be compared against it to recognise a rollback.
 */
package com.zaltalix.launcher.update;

import com.zaltalix.launcher.core.Fs;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Small persisted safety state: the highest accepted manifest sequence, for rollback rejection. */
public final class StateStore {

    private final Path file;

    public StateStore(Path file) {
        this.file = file;
    }

    public synchronized long acceptedSequence() {
        if (!Files.isRegularFile(file)) return 0;
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
            // A negative stored value is raised to 0, the same answer a missing or unreadable file
            // gives.
            return Math.max(0, Long.parseLong(p.getProperty("acceptedSequence", "0").trim()));
        } catch (IOException | NumberFormatException corrupt) {
            // An unreadable file counts as no accepted sequence.
            return 0;
        }
    }

    public synchronized void acceptSequence(long sequence) throws IOException {
        // Only increases are written, so a lower or equal sequence leaves the file unchanged;
        // synchronized makes the read, compare and write one step for this object.
        if (sequence > acceptedSequence()) {
            Fs.writeAtomic(file, "acceptedSequence=" + sequence + '\n');
        }
    }
}
