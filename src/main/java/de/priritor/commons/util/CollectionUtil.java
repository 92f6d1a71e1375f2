package de.priritor.commons.util;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Small helpers for collections.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isNullOrEmpty(@Nullable Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Joins the values for display, in their order and separated by ", "; null gives "".
     */
    public static String formatAsString(@Nullable Collection<String> values) {
        // A null element is written as "null".
        return values == null ? "" : String.join(", ", values);
    }

    /**
     * True if one of the regular expressions matches the whole value, e.g. "dev.*" matches "developers" but not
     * "jira-developers".
     */
    public static boolean matchesAny(@Nullable String value, @Nullable List<String> regexes) {
        if (value == null || regexes == null) {
            return false;
        }
        // Each regex is compiled again on every call, and an invalid one throws
        // PatternSyntaxException. Null entries are skipped.
        return regexes.stream().anyMatch(regex -> regex != null && Pattern.compile(regex).matcher(value).matches());
    }
}
