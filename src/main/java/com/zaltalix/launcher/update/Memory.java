/*
 * Works out how much heap the client may get and reads why a client failed. heapCapMb turns
 * physical memory into an upper bound for the heap LaunchSpec requests. classify sorts a client
 * log into memory, graphics or other failures by searching it for known error phrases and graphics
 * library and driver names.
 */
package com.zaltalix.launcher.update;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Locale;

/** Memory the machine can give the client, and how to read what it said when it died. */
public final class Memory {
    /** The smallest heap given to the client. */
    public static final int MIN_HEAP_MB = 1024;

    /** Kept back for the operating system and other programs. */
    static final int HEADROOM_MB = 1536;

    private Memory() {}

    /** The largest heap this machine allows, from its physical memory. */
    public static int heapCapMb() {
        return heapCapMb(physicalBytes());
    }

    /** Physical memory minus the headroom, rounded down to 256 MiB and never below 1 GiB. */
    static int heapCapMb(long physicalBytes) {
        // This covers the -1 that physicalBytes returns when the size is unknown.
        if (physicalBytes <= 0) {
            return Integer.MAX_VALUE; // unknown, so no cap
        }
        long cap = physicalBytes / (1024L * 1024) - HEADROOM_MB;
        // Example: 8 GiB is 8,192 MiB, and minus 1,536 that gives 6,656, already a multiple of
        // 256. With 2 GiB the result is 512, which is raised to 1,024. The Integer.MAX_VALUE bound
        // keeps the int cast in range.
        return (int) Math.max(MIN_HEAP_MB, Math.min(Integer.MAX_VALUE, cap / 256 * 256));
    }

    /** Physical memory, or -1 when the platform does not say. */
    public static long physicalBytes() {
        try {
            // Total memory comes from the com.sun.management subtype. When the platform bean is
            // not that type, the size is reported as unknown.
            if (!(ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean os)) {
                return -1;
            }
            return os.getTotalMemorySize();
        } catch (RuntimeException | LinkageError e) {
            return -1;
        }
    }

    /** Why a client gave up, read from its log. */
    public enum EarlyExit {
        /** Not enough memory for the JVM or its heap. */
        MEMORY,
        /** The graphics stack or driver failed. */
        GRAPHICS,
        /**
         * No known phrase matched, which includes an empty log.
         */
        OTHER
    }

    public static EarlyExit classify(String log) {
        // Matching is case-insensitive substring search. Memory phrases are checked first, so a
        // log that mentions both OutOfMemoryError and OpenGL is classed as MEMORY.
        String text = log.toLowerCase(Locale.ROOT);
        if (text.contains("could not reserve enough space")
                || text.contains("invalid maximum heap size")
                || text.contains("insufficient memory for the java runtime")
                || text.contains("outofmemoryerror")
                || text.contains("native memory allocation")
                || text.contains("the paging file is too small")) {
            return EarlyExit.MEMORY;
        }
        if (text.contains("opengl") || text.contains("rlawt") || text.contains("lwjgl")
                || text.contains("glcapabilities") || text.contains("nvoglv") || text.contains("atio6axx")
                || text.contains("ig9icd") || text.contains("igxelpicd") || text.contains("ig75icd")
                || text.contains("opengl32.dll") || text.contains("pixel format")) {
            return EarlyExit.GRAPHICS;
        }
        return EarlyExit.OTHER;
    }
}
