package de.priritor.retransform.impl;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Helpers of retransform: reading attribute values out of the {@link StructuredData} a transformer gets.
 */
public class Utils {

    /**
     * The identifier at the start of a key, e.g. "profile" in "profile.login"; a key starting with
     * any other character has no match.
     */
    private static final Pattern LEADING_NAME = Pattern.compile("^\\s*([A-Za-z_][A-Za-z0-9_]*)");

    private Utils() {
    }

    public static boolean nullOrEmpty(@Nullable String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The values of an attribute in the data, or null if it is absent.
     * <p>
     * Without expressions the key is the name of a top-level entry, e.g. "ATTR_NAMEID" or
     * "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress". With expressions the key is a path
     * expression over the data (see {@link StructuredData#find(String)}); one whose first name is no top-level entry
     * is taken below the default top-level key, so with "con" the key "profile.login" reads "con.profile.login".
     *
     * @throws de.priritor.commons.data.StructuredDataException if the expression fails
     */
    @Nullable
    public static List<String> resolve(@Nullable StructuredData data, String key, boolean handleValuesAsExpressions,
                                       @Nullable String defaultTopLevelKey) {
        if (data == null) {
            return null;
        }
        final MapStructuredData map = data.asMap();
        if (!handleValuesAsExpressions) {
            // Data that is not a map has no top-level entries, so every key is absent.
            return map == null ? null : toStrings(map.get(key));
        }
        String expression = key;
        final Matcher leadingName = LEADING_NAME.matcher(key);
        // The default key is prefixed when the key has no leading name, when the data is not a
        // map, or when that name is no top-level entry. An empty default key never prefixes.
        if (!nullOrEmpty(defaultTopLevelKey) && !(leadingName.find() && map != null && map.containsKey(leadingName.group(1)))) {
            expression = defaultTopLevelKey + "." + key;
        }
        // find may throw for an expression that cannot be evaluated; this is not caught here.
        return toStrings(data.find(expression));
    }

    /**
     * Every top-level entry of the data with its values, leaving out absent ones.
     */
    public static Map<String, List<String>> toAttributes(@Nullable StructuredData data) {
        final Map<String, List<String>> attributes = new LinkedHashMap<>();
        final MapStructuredData map = data == null ? null : data.asMap();
        if (map != null) {
            // A LinkedHashMap keeps the order of the data, and entries with absent values are
            // skipped.
            map.forEach((key, value) -> {
                List<String> values = toStrings(value);
                if (values != null) {
                    attributes.put(key, values);
                }
            });
        }
        return attributes;
    }

    /**
     * The names a script sees: the entries below the default top-level key, then the top-level entries (which win),
     * as plain maps, lists and scalars of a copy of the data.
     */
    public static Map<String, Object> toVariables(@Nullable StructuredData data, @Nullable String defaultTopLevelKey) {
        final Map<String, Object> variables = new LinkedHashMap<>();
        final MapStructuredData map = data == null ? null : StructuredData.create(data).asMap();
        if (map != null) {
            final StructuredData below = nullOrEmpty(defaultTopLevelKey) ? null : map.get(defaultTopLevelKey);
            if (below != null && below.isMap()) {
                below.asMap().forEach((key, value) -> variables.put(key, value == null ? null : value.getValue()));
            }
            // Put after the entries below the default key, so a top-level name overwrites an equal
            // name from below.
            map.forEach((key, value) -> variables.put(key, value == null ? null : value.getValue()));
        }
        return variables;
    }

    /**
     * A value as strings: a list or other collection gives one string per element (absent ones left out), anything
     * else one string; maps are written as JSON. Null gives null.
     */
    @Nullable
    public static List<String> toStrings(@Nullable Object value) {
        final Object plain = value instanceof StructuredData ? ((StructuredData) value).getValue() : value;
        if (plain == null) {
            return null;
        }
        final List<String> strings = new ArrayList<>();
        if (plain instanceof Iterable) {
            for (Object element : (Iterable<?>) plain) {
                String string = toSingleString(element);
                if (string != null) {
                    strings.add(string);
                }
            }
        } else {
            // plain is not null here, so a single value always gives exactly one string.
            strings.add(toSingleString(plain));
        }
        return strings;
    }

    @Nullable
    private static String toSingleString(@Nullable Object element) {
        final Object plain = element instanceof StructuredData ? ((StructuredData) element).getValue() : element;
        if (plain instanceof Map || plain instanceof Iterable) {
            // A nested list or map is not flattened: [["a","b"],"c"] gives two strings, the first
            // being the rendered inner list.
            return StructuredData.create(Collections.singletonList(plain)).asList().first().toString();
        }
        return plain == null ? null : String.valueOf(plain);
    }
}
