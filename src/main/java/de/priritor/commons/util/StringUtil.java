package de.priritor.commons.util;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Small helpers for strings.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null and for "", a blank string such as " " is not empty.
     */
    public static boolean isNullOrEmpty(@Nullable String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Makes a value safe for a log line: carriage returns, line feeds and tabs become "_", so a
     * value cannot start a forged log line. Null stays null.
     */
    @Nullable
    public static String sanitize(@Nullable String value) {
        if (value == null) {
            return null;
        }
        // Each character is replaced one for one, so the length stays the same: "a\r\nb" becomes
        // "a__b".
        return value.replace('\r', '_').replace('\n', '_').replace('\t', '_');
    }

    /**
     * Lower case independent of the server's locale; null stays null.
     */
    @Nullable
    public static String nullOrToLowerCase(@Nullable String value) {
        // Under a Turkish default locale, "I" would lower to a dotless i. Locale.ROOT avoids that.
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }
}
