package com.priritor.atlasplugins.samlsso;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.core.CacheControl;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

    private static final Logger logger = LoggerFactory.getLogger(Utils.class);

    private Utils() {}

    /**
     * Splits on commas, trims each part and drops blank parts, so " a, ,b " gives [a, b]. Null or
     * blank input gives an empty list.
     */
    public static List<String> splitString(String string) {
        List<String> ret;
        if (string == null || string.trim().isEmpty()) {
            ret = new ArrayList<>();
        } else {
            ret = new ArrayList<>();
            String[] splitted = string.split(","); // seperated by comma(,)
            for (String s : splitted) {
                if (!s.trim().isEmpty()) {
                    ret.add(s.trim());
                }
            }
        }
        return ret;
    }

    public static String unescapeHTML(String htmlString) {
        return StringEscapeUtils.unescapeHtml(htmlString);
    }

    /**
     * Creates a string out of the parts of the given stringList separated by delimiter.
     * Each part is surrounded by surroundWith.
     */
    public static String join(List<? extends Object> stringList, String delimiter, String surroundWith) {
        if (stringList == null) {
            return null;
        }
        if (stringList.isEmpty()) {
            return "";
        }
        if (surroundWith == null) {
            surroundWith = "";
        }

        StringBuilder sb;
        if (stringList.size() == 1) {
            sb = new StringBuilder();
            sb.append(surroundWith);
            // A null element throws NullPointerException here and in the loop, but not for the
            // first element of a longer list, where append prints "null".
            sb.append(stringList.get(0).toString());
            sb.append(surroundWith);
            return sb.toString();
        } else {
            sb = new StringBuilder();
            sb.append(surroundWith);
            sb.append(stringList.get(0));
            sb.append(surroundWith);

            for (int i = 1; i < stringList.size(); i++) {
                if (delimiter != null) {
                    sb.append(delimiter);
                }
                
                sb.append(surroundWith);
                sb.append(stringList.get(i).toString());
                sb.append(surroundWith);
            }

            return sb.toString();
        }
    }

    /**
     * Truncates a string to the given length.
     * A length of 1 means only the first character is retained.
     * Invalid/Null values will return value unchanged.
     */
    public static String truncate(String value, int length) {
        if (value == null || value.isEmpty()) {
            return value;
        }

        if (length < 1) {
            return value;
        }

        if (value.length() > length) {
            String ret = value.substring(0, length);
            // The full, untruncated value is written to the warning log.
            logger.warn("Truncating {} to {}", value, length);

            return ret;
        }

        return value;
    }

    /**
     * Returns null if the input is empty.<br>
     * Does not check in string is invalid in some other way
     *
     * @param value String to be checked
     * @return null if value was empty, value if it was not empty
     */
    public static String nullForEmpty(String value) {
        if (value == null) {
            return null;
        }
        if (value.trim().isEmpty()) {
            return null;
        } else {
            return value;
        }
    }

    /**
     * Shared mapper; INDENT_OUTPUT makes every JSON produced here pretty-printed.
     */
    private static final ObjectMapper om = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    public static final String CC_NO_CACHE_VALUE = "no-cache, no-store, must-revalidate";
    public static final CacheControl ccNoCache;

    static {
        ccNoCache = CacheControl.valueOf(CC_NO_CACHE_VALUE);
    }

    public static String createIntendedJson(Object data) throws IOException {
        return om.writeValueAsString(data);
    }

    public static String asJson(Object data) throws JsonProcessingException {
        return om.writeValueAsString(data);
    }

    /**
     * On a serialization error the exception message is returned in place of JSON, so callers
     * cannot tell the two apart by type.
     */
    public static String asJsonString(Object data) {
        try {
            return asJson(data);
        } catch (JsonProcessingException e) {
            return e.getMessage();
        }
    }

    /**
     * Checks if the given string is in iterable. Not case-sensitive
     */
    public static boolean containsIgnoreCase(Iterable<String> iterable, String string) {
        if (iterable == null || string == null) {
            return false;
        }
        
        for (String element : iterable) {
            if (element.equalsIgnoreCase(string)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Replaces newlines, carriage-returns and tabs with "_"
     *
     * ReDoS-save
     *
     * @param stringToSanitize string to replace the chars in
     * @return the sanitized string
     */
    public static String replacePatternBreakingCharacters(String stringToSanitize) {
        if (stringToSanitize == null) {
            return null;
        }
        // A single-character class cannot backtrack, so its cost is linear in the input length.
        return stringToSanitize.replaceAll("[\n\r\t]", "_");
    }

    public static boolean notNullOrEmpty(final Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static Map<String, String> createMessageForJson(String msg) {
        // A null message becomes "", because singletonMap would otherwise hold a null value.
        return Collections.singletonMap("message", msg == null ? "" : msg);
    }

    @Nonnull
    public static String valueOrEmptyString(@Nullable String str) {
        return str == null ? "" : str;
    }

}
