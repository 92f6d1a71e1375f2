package de.priritor.usersync.util;

/**
 * The JVM's heap use, for sync status messages of connectors that track memory usage.
 */
public final class MemoryInfo {
    /**
     * Bytes per MB. The divisions below truncate, so 1,572,864 bytes (1.5 MB) shows as 1 MB.
     */
    private static final long MB = 1024L * 1024L;

    private MemoryInfo() {
    }

    /**
     * For example "Memory: used 210 MB, free 302 MB, total 512 MB, max 2048 MB".
     */
    public static String asString() {
        Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        return String.format("Memory: used %d MB, free %d MB, total %d MB, max %d MB",
                (total - free) / MB, free / MB, total / MB, runtime.maxMemory() / MB);
    }
}
