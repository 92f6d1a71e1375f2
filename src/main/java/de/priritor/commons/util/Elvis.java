package de.priritor.commons.util;

import javax.annotation.Nullable;

/**
 * Java's stand-in for the "?:" operator.
 */
public final class Elvis {

    private Elvis() {
    }

    /**
     * Returns the value, or the fallback when the value is null.
     */
    public static <T> T ifNull(@Nullable T value, T fallback) {
        // The fallback is evaluated even when the value is used, and it may be null itself.
        return value != null ? value : fallback;
    }
}
