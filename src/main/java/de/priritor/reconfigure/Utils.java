package de.priritor.reconfigure;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.priritor.commons.util.ClasspathUtil;
import de.priritor.commons.util.JSONUtil;

import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Helpers shared by the reconfigure servlet and REST resources.
 */
public final class Utils {

    /** Value of the Cache-Control header that forbids caching. */
    public static final String CC_NO_CACHE_STRING = "no-cache, no-store, must-revalidate";
    /** Cache control that forbids caching. */
    public static final CacheControl CC_NO_CACHE = CacheControl.valueOf(CC_NO_CACHE_STRING);

    private Utils() {
    }

    /**
     * @return a new mapper, which the caller may configure for itself
     */
    public static ObjectMapper getObjectMapper() {
        // Jdk8Module handles Optional and the other JDK 8 types, and JavaTimeModule handles
        // java.time. Each call builds a new mapper, so configuring one does not affect other
        // callers.
        return new ObjectMapper().registerModule(new Jdk8Module()).registerModule(new JavaTimeModule());
    }

    /**
     * @param object the object to write
     * @return the object as JSON
     */
    public static String toJson(final Object object) {
        // Serialization goes through JSONUtil, not through a mapper from getObjectMapper.
        return JSONUtil.asJson(object);
    }

    /**
     * @param object the entity, may be null
     * @return 200 with the entity as JSON, or with an empty body for null, never cached
     */
    public static Response toOkResponse(@Nullable final Object object) {
        // A null entity gives an empty body, still typed application/json, not the JSON literal
        // null.
        return Response.ok(object == null ? "" : toJson(object), MediaType.APPLICATION_JSON_TYPE)
                .cacheControl(CC_NO_CACHE).build();
    }

    /**
     * @param path the resource path
     * @return the resource as a string, or null if there is no such resource
     */
    @Nullable
    public static String readFromClasspath(final String path) {
        return ClasspathUtil.readFromClasspath(path);
    }

    /**
     * Puts every entry of {@code source} into {@code target} under the key {@code prefix.key}; nested maps are
     * flattened the same way, e.g. prefix {@code a} and source {@code {b: {c: 1}}} give {@code a.b.c = 1}.
     * @param target the map to fill
     * @param prefix the prefix of the keys
     * @param source the map to flatten, may be null
     */
    public static void flattenAndIntegrateWithPrefix(final Map<String, Object> target, final String prefix,
                                                     @Nullable final Map<String, ?> source) {
        if (source == null) {
            return;
        }
        for (final Map.Entry<String, ?> entry : source.entrySet()) {
            // Keys are joined with a dot. After flattening, a source key that contains a dot
            // cannot be told apart from nesting.
            final String key = prefix + "." + entry.getKey();
            // Only Map values recurse; lists and all other values are put as they are. An empty
            // nested map adds no key at all.
            if (entry.getValue() instanceof Map) {
                @SuppressWarnings("unchecked")
                final Map<String, ?> nested = (Map<String, ?>) entry.getValue();
                flattenAndIntegrateWithPrefix(target, key, nested);
            } else {
                // A later entry overwrites an earlier one with the same flattened key. For
                // example, key "b.c" and nested b to c both become "a.b.c".
                target.put(key, entry.getValue());
            }
        }
    }
}
