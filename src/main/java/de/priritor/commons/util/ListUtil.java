package de.priritor.commons.util;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Small helpers for lists.
 */
public final class ListUtil {

    private ListUtil() {
    }

    /**
     * The first value, or "" for a null or empty list (a null first value stays null).
     */
    public static String firstOrEmptyString(@Nullable List<String> values) {
        // The null check comes before isEmpty, so a null list never throws.
        return values == null || values.isEmpty() ? "" : values.get(0);
    }
}
