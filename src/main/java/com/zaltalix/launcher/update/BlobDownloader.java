/*
 * Fetches a set of hash-named blobs into one directory. fetchAll removes duplicate hashes and
 * starts min(parallelism, unique) daemon workers plus one watchdog thread. Each second the
 * watchdog aborts transfers that have gone quiet, and every 200 ms it publishes progress. Each
 * worker runs fetch, which reuses a verified file or loops over attempts, resuming the .part file
 * through transfer before verifying and moving it into place. Workers share one Meter; each
 * attempt tracks what it credited so that a failure can subtract exactly that. The first failure
 * cancels the other workers, and the finally block aborts live streams and stops both executors.
 */
package com.zaltalix.launcher.update;

import com.zaltalix.launcher.core.Fs;
import com.zaltalix.launcher.core.Hashes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Downloads and verifies blobs into a shared content-addressed store.
 *
 * <ul>
 *   <li><b>Deduplication.</b> Requests for the same hash are fetched once.
 *   <li><b>Resume.</b> Partial data lives at {@code <sha256>.part} and a retry asks for only the
 *       missing tail.
 *   <li><b>Integrity.</b> Each blob is verified against its hash and size once complete. A blob
 *       that fails verification is discarded and fetched again once.
 *   <li><b>Stall detection.</b> A stream that stops delivering bytes for {@link #STALL_MILLIS} is
 *       cut.
 *   <li><b>Bounded.</b> Parallelism and retry count are fixed, retries use exponential backoff, and
 *       progress carries bytes plus a moving-average speed and ETA.
 * </ul>
 */
public final class BlobDownloader {
    private static final Logger LOG = Logger.getLogger(BlobDownloader.class.getName());

    /** One expected blob. */
    public record Request(URI uri, String sha256, long size) {}

    /** How long a download may deliver no bytes before it is cut. */
    static final long STALL_MILLIS = 30_000;

    /**
     * Groups are start, end and total (or * when unknown); the end is never checked.
     */
    private static final Pattern CONTENT_RANGE =
            Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)");

    private final Transport transport;
    private final Path dir;
    /**
     * Must be at least 1, since the pool size is min(parallelism, unique count) and a fixed pool
     * rejects 0.
     */
    private final int parallelism;
    /**
     * Counts network tries per blob; integrity retries do not use one up.
     */
    private final int attempts;
    /**
     * The first retry waits this long, and each later one doubles it.
     */
    private final long backoffMillis;

    public BlobDownloader(
            Transport transport, Path dir, int parallelism, int attempts, long backoffMillis) {
        this.transport = transport;
        this.dir = dir;
        this.parallelism = parallelism;
        this.attempts = attempts;
        this.backoffMillis = backoffMillis;
    }

    /** Where a verified blob lives. */
    public Path completed(String sha256) {
        // The file name is the hash string exactly as given.
        return dir.resolve(sha256);
    }

    private Path partial(String sha256) {
        return dir.resolve(sha256 + ".part");
    }

    /** Drop everything, complete or partial, whose hash is not in {@code keep}. */
    public void pruneExcept(Set<String> keep) {
        // A name ending in .part maps to its hash, so a blob and its partial are kept or dropped
        // together. A missing directory or listing error is ignored, and deleteTree removes
        // directories too.
        try (Stream<Path> entries = Files.list(dir)) {
            for (Path p : (Iterable<Path>) entries::iterator) {
                String name = p.getFileName().toString();
                String sha = name.endsWith(".part") ? name.substring(0, name.length() - 5) : name;
                if (!keep.contains(sha)) Fs.deleteTree(p);
            }
        } catch (IOException ignored) {
        }
    }

    /** Fetch everything not already present and return the paths keyed by hash. */
    public Map<String, Path> fetchAll(List<Request> requests, Progress.Listener listener)
            throws IOException {
        Files.createDirectories(dir);

        // Identical content may be referenced by several entries.
        Map<String, Request> unique = new LinkedHashMap<>();
        // The first request for a hash wins; a later duplicate's uri and size are ignored.
        for (Request r : requests) unique.putIfAbsent(r.sha256(), r);

        // Summed over unique hashes, so shared content counts once toward the total.
        long total = unique.values().stream().mapToLong(Request::size).sum();
        Meter meter = new Meter(total, listener);
        Map<String, Path> result = new ConcurrentHashMap<>();
        // With nothing to fetch, no executors start and the listener receives no update.
        if (unique.isEmpty()) return result;

        ExecutorService pool =
                Executors.newFixedThreadPool(
                        Math.min(parallelism, unique.size()), daemon("hn-download"));
        ScheduledExecutorService watchdog =
                Executors.newSingleThreadScheduledExecutor(daemon("hn-download-watchdog"));
        Set<Transfer> active = ConcurrentHashMap.newKeySet();
        // A transfer's clock starts when its Transfer is created, after open returns, and is
        // refreshed on every chunk; 30 s without bytes gets it aborted.
        watchdog.scheduleAtFixedRate(() -> {
            long now = System.currentTimeMillis();
            for (Transfer t : active) {
                if (now - t.lastBytes > STALL_MILLIS) t.abort();
            }
        }, 1, 1, TimeUnit.SECONDS);
        // Progress shares the watchdog thread and ticks every 200 ms, which sets the Meter's
        // sampling rate.
        watchdog.scheduleAtFixedRate(meter::publish, 0, 200, TimeUnit.MILLISECONDS);
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (Request r : unique.values()) {
                futures.add(pool.submit(() -> {
                    result.put(r.sha256(), fetch(r, meter, active));
                    return null;
                }));
            }
            // Waits in submission order. The first failed future cancels all others with
            // interruption, then its cause is rethrown, wrapped unless it is already an
            // IOException.
            for (Future<?> f : futures) {
                try {
                    f.get();
                } catch (ExecutionException e) {
                    futures.forEach(other -> other.cancel(true));
                    if (e.getCause() instanceof IOException io) throw io;
                    throw new IOException(e.getCause());
                } catch (InterruptedException e) {
                    futures.forEach(other -> other.cancel(true));
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Download interrupted");
                }
            }
            // A final publish, so the listener sees the finished totals even if the last tick came
            // earlier.
            meter.publish();
            return result;
        } finally {
            // Runs on success too, when active is normally empty; on failure it closes streams
            // that may still be blocked in read.
            active.forEach(Transfer::abort);
            pool.shutdownNow();
            watchdog.shutdownNow();
        }
    }

    private Path fetch(Request r, Meter meter, Set<Transfer> active) throws IOException {
        Path done = completed(r.sha256());
        // An existing blob is verified again on every run; if it passes, its size counts as
        // already done and no network is used.
        if (Files.isRegularFile(done)) {
            try {
                Hashes.verify(done, r.sha256(), r.size());
                meter.alreadyHave(r.size());
                return done;
            } catch (IOException stale) {
                // A blob that no longer verifies is discarded and fetched again.
                Files.deleteIfExists(done);
            }
        }

        Path part = partial(r.sha256());
        // Allows one extra pass after a hash mismatch, on top of the network attempts.
        boolean integrityRetried = false;
        IOException last = null;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            // Bytes this attempt added to the meter, so any failure path can subtract exactly that
            // amount.
            AtomicLong credited = new AtomicLong();
            try {
                long have = Files.isRegularFile(part) ? Files.size(part) : 0;
                // A partial longer than the blob cannot be a valid prefix, so it is discarded and
                // the download starts from zero.
                if (have > r.size()) {
                    Files.delete(part);
                    have = 0;
                }
                // Resumed bytes count as done at once; transfer reverses this if the server
                // restarts the blob.
                meter.alreadyHave(have);
                credited.addAndGet(have);

                // A partial that is already full length skips the network and goes straight to
                // verification.
                if (have < r.size()) {
                    transfer(r, part, have, meter, credited, active);
                }
                Hashes.verify(part, r.sha256(), r.size());
                // Only data that passed verification reaches the completed name.
                Fs.replace(part, done);
                return done;
            } catch (Hashes.IntegrityException corrupt) {
                Files.deleteIfExists(part);
                meter.forget(credited.get());
                if (integrityRetried) throw corrupt;
                integrityRetried = true;
                last = corrupt;
                attempt--; // an integrity retry is not a network failure
            } catch (InterruptedIOException interrupted) {
                meter.forget(credited.get());
                throw interrupted;
            } catch (IOException failure) {
                meter.forget(credited.get());
                last = failure;
                // 403, 404 and 410 fail at once; any other status or I/O error is retried, and the
                // partial is kept for resuming.
                if (failure instanceof Transport.HttpStatusException status
                        && (status.status() == 403
                                || status.status() == 404
                                || status.status() == 410)) {
                    throw status; // these statuses are not retried
                }
                if (attempt < attempts) {
                    LOG.warning(
                            "Download of "
                                    + r.sha256()
                                    + " failed (attempt "
                                    + attempt
                                    + "): "
                                    + last.getMessage());
                    // The wait doubles: with 1000 ms, attempt 1 waits 1 s and attempt 2 waits 2 s.
                    // There is no wait after the last attempt, and an interrupted sleep propagates
                    // out of fetch.
                    sleep(backoffMillis * (1L << (attempt - 1)));
                }
            }
        }
        throw new IOException(
                "Download failed after " + attempts + " attempts: " + last.getMessage(), last);
    }

    private void transfer(
            Request r, Path part, long have, Meter meter, AtomicLong credited, Set<Transfer> active)
            throws IOException {
        // open receives the resume offset; whether the server honoured it is judged from the
        // status below.
        Transport.Response response = transport.open(r.uri(), have);
        // Registered before reading so the watchdog can close the body while a read is blocked.
        Transfer transfer = new Transfer(response.body());
        active.add(transfer);
        try (InputStream in = response.body()) {
            // Bytes are appended only on a 206 for a non-zero offset, and the range header must
            // then start at have.
            boolean append = have > 0 && response.status() == 206;
            if (append) {
                requireRangeStartsAt(response.contentRange(), have, r.size());
            } else if (have > 0) {
                // A server answering 200 restarts the blob; undo our optimistic accounting.
                meter.forget(have);
                credited.addAndGet(-have);
            }
            // With size 1000 and have 400, a 206 gives position 400 and expects 600 bytes; a 200
            // gives position 0 and expects 1000. A negative content length skips the check.
            long position = append ? have : 0;
            long expected = r.size() - position;
            if (response.contentLength() >= 0 && response.contentLength() != expected) {
                throw new IOException(
                        "Server announced "
                                + response.contentLength()
                                + " bytes, expected "
                                + expected);
            }

            StandardOpenOption mode =
                    append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING;
            try (OutputStream out =
                    Files.newOutputStream(
                            part, StandardOpenOption.CREATE, StandardOpenOption.WRITE, mode)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Interruption is noticed only between chunks, or when read itself throws.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Download cancelled");
                    }
                    // Excess data is raised as an integrity failure, so fetch deletes the partial
                    // and takes the one corrupt-data retry.
                    if (position + n > r.size()) {
                        throw new Hashes.IntegrityException("Server sent more data than expected");
                    }
                    out.write(buffer, 0, n);
                    position += n;
                    transfer.lastBytes = System.currentTimeMillis();
                    meter.downloaded(n);
                    credited.addAndGet(n);
                }
            }
            // A stream closed by the watchdog may end with -1 instead of throwing; the aborted
            // flag tells that apart from a normal end.
            if (transfer.aborted) throw new IOException("Download stalled");
            // A short body leaves the partial in place, so the next attempt resumes from it.
            if (position != r.size()) {
                throw new IOException("Connection closed early");
            }
        } catch (IOException e) {
            // Closing the stream after a stall makes the blocked read throw; report the cause.
            if (transfer.aborted && !(e instanceof Hashes.IntegrityException)) {
                throw new IOException("Download stalled", e);
            }
            throw e;
        } finally {
            // Deregistered on every path so the watchdog and the cleanup in fetchAll skip finished
            // transfers.
            active.remove(transfer);
        }
    }

    /** A 206 must start exactly where the partial file ended. */
    static void requireRangeStartsAt(String contentRange, long offset, long size)
            throws IOException {
        Matcher m = contentRange == null ? null : CONTENT_RANGE.matcher(contentRange.trim());
        if (m == null || !m.matches() || Long.parseLong(m.group(1)) != offset
                || !(m.group(3).equals("*") || Long.parseLong(m.group(3)) == size)) {
            throw new IOException("Unexpected Content-Range: " + contentRange);
        }
    }

    /**
     * Restores the interrupt flag and converts the exception, so callers see an I/O failure while
     * the thread stays marked as interrupted.
     */
    private static void sleep(long millis) throws InterruptedIOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    /**
     * Daemon threads do not keep the JVM alive; all threads from one factory share the same name.
     */
    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread t = new Thread(runnable, name);
            t.setDaemon(true);
            return t;
        };
    }

    /**
     * Its fields are volatile because the worker writes lastBytes while the watchdog reads it and
     * sets aborted.
     */
    private static final class Transfer {
        final InputStream body;
        volatile long lastBytes = System.currentTimeMillis();
        volatile boolean aborted;

        Transfer(InputStream body) {
            this.body = body;
        }

        void abort() {
            aborted = true;
            // Unblocks the streaming thread.
            try {
                body.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Turns concurrent byte counts into one progress stream with a moving-average speed and ETA.
     */
    static final class Meter {
        private final long total;
        private final Progress.Listener listener;
        private final AtomicLong done = new AtomicLong();
        private final AtomicLong network = new AtomicLong();
        /**
         * Holds 26 samples; at the 200 ms publish rate that spans 25 intervals, about 5 s of
         * history.
         */
        private final long[] sampleTime = new long[26];
        private final long[] sampleBytes = new long[26];
        private int samples;

        Meter(long total, Progress.Listener listener) {
            this.total = total;
            this.listener = listener;
        }

        void alreadyHave(long bytes) {
            done.addAndGet(bytes);
        }

        void downloaded(long bytes) {
            done.addAndGet(bytes);
            network.addAndGet(bytes);
        }

        void forget(long bytes) {
            done.addAndGet(-bytes);
        }

        /**
         * Synchronized because both the watchdog and the thread in fetchAll call it.
         */
        synchronized void publish() {
            long now = System.nanoTime();
            // When full, the oldest sample is shifted out before the new one is stored.
            if (samples == sampleTime.length) {
                System.arraycopy(sampleTime, 1, sampleTime, 0, samples - 1);
                System.arraycopy(sampleBytes, 1, sampleBytes, 0, samples - 1);
                samples--;
            }
            sampleTime[samples] = now;
            sampleBytes[samples] = network.get();
            samples++;

            double speed = -1;
            // Needs at least three samples over more than 0.5 s, otherwise speed stays -1. Samples
            // 5 s apart with network up 10,000,000 bytes give 2,000,000 B/s.
            if (samples > 2) {
                double seconds = (sampleTime[samples - 1] - sampleTime[0]) / 1e9;
                if (seconds > 0.5) {
                    speed = (sampleBytes[samples - 1] - sampleBytes[0]) / seconds;
                }
            }
            long bytes = Math.max(0, Math.min(total, done.get()));
            // ETA is in seconds and given only above 1024 B/s: 6,000,000 bytes left at 2,000,000
            // B/s gives ceil(3.0) = 3.
            long eta = speed > 1024 ? (long) Math.ceil((total - bytes) / speed) : -1;
            listener.update(
                    new Progress(
                            Progress.Phase.DOWNLOADING,
                            total == 0 ? 1 : (double) bytes / total,
                            bytes,
                            total,
                            speed,
                            eta));
        }
    }
}
