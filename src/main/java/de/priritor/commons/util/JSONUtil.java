package de.priritor.commons.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.github.fge.jsonpatch.JsonPatch;
import com.github.fge.jsonpatch.JsonPatchException;
import com.github.fge.jsonpatch.mergepatch.JsonMergePatch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * JSON in and out with one shared Jackson mapper. Reading ignores properties the target class does not know.
 */
public final class JSONUtil {

    /**
     * One mapper is shared, since an ObjectMapper can be used from many threads once configured;
     * do not reconfigure it later. Jdk8Module handles Optional and JavaTimeModule handles
     * java.time types. Trailing tokens make "{} x" or "1 2" fail instead of reading only the first
     * value. Beans without properties are written as {} rather than failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.FAIL_ON_TRAILING_TOKENS, true)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private JSONUtil() {
    }

    /**
     * Thrown when a JSON text cannot be read into the asked type; the REST layer answers it with 400.
     */
    public static class JsonDeserializationFailedException extends RuntimeException {
        public JsonDeserializationFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Thrown when a JSON Patch or JSON Merge Patch is malformed or cannot be applied to the document.
     */
    public static class JsonPatchFailedException extends Exception {
        public JsonPatchFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Writes the object as compact JSON; null gives "null".
     */
    public static String asJson(@Nullable Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException("Serialization to JSON failed", e);
        }
    }

    public static <T> T fromJson(@Nullable String json, Class<T> clazz) {
        // Null gets the same exception as bad JSON, so callers handle one type.
        if (json == null) {
            throw new JsonDeserializationFailedException("No JSON to read as " + clazz.getSimpleName(), null);
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            // Jackson's message, which says where reading stopped, is kept in the text.
            throw new JsonDeserializationFailedException("Reading JSON as " + clazz.getSimpleName() + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Parses a JSON text into a tree.
     */
    public static JsonNode asJsonNode(@Nullable String json) {
        if (json == null) {
            throw new JsonDeserializationFailedException("No JSON to read", null);
        }
        try {
            return MAPPER.readTree(json);
        } catch (IOException e) {
            throw new JsonDeserializationFailedException("Reading JSON failed: " + e.getMessage(), e);
        }
    }

    /**
     * The tree an object is written as.
     */
    public static JsonNode asJsonNode(@Nullable Object object) {
        // Nothing is parsed: a String passed with the static type Object becomes a JSON string
        // node, whereas the String overload parses it.
        return MAPPER.valueToTree(object);
    }

    /**
     * Reads a JSON object of string values, e.g. {"wellKnownUrl": "https://..."}.
     */
    public static Map<String, String> deserializeMap(@Nullable String json) {
        if (json == null) {
            throw new JsonDeserializationFailedException("No JSON to read as a map", null);
        }
        try {
            // The anonymous TypeReference keeps the generic type; a member whose value is an
            // object or array makes reading fail.
            return MAPPER.readValue(json, new TypeReference<Map<String, String>>() {
            });
        } catch (IOException e) {
            throw new JsonDeserializationFailedException("Reading JSON as a map failed: " + e.getMessage(), e);
        }
    }

    /**
     * Applies a JSON Patch (RFC 6902, an array of operations) to a copy of the document.
     */
    public static JsonNode applyPatch(JsonNode document, JsonNode patch) throws JsonPatchFailedException {
        try {
            // The patch must be an array of operations; a test that fails or a path that is not
            // there makes apply fail, and the document given is not changed.
            return JsonPatch.fromJson(patch).apply(document);
        } catch (IOException | JsonPatchException e) {
            throw new JsonPatchFailedException(e.getMessage(), e);
        }
    }

    /**
     * Applies a JSON Merge Patch (RFC 7386) to a copy of the document: members of the patch replace those of the
     * document, objects are merged member by member, and a null member removes it.
     */
    public static JsonNode applyMergePatch(JsonNode document, JsonNode mergePatch) throws JsonPatchFailedException {
        try {
            // As RFC 7386 says, a patch that is not an object replaces the whole document.
            return JsonMergePatch.fromJson(mergePatch).apply(document);
        } catch (JsonPatchException e) {
            throw new JsonPatchFailedException(e.getMessage(), e);
        }
    }

    /**
     * True if the text is one complete JSON value.
     */
    public static boolean isValidJson(@Nullable String json) {
        if (json == null) {
            return false;
        }
        try {
            // Empty or blank input gives no value rather than an exception, so both null and a
            // missing node are checked.
            final JsonNode node = MAPPER.readTree(json);
            return node != null && !node.isMissingNode();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The same JSON, indented for reading.
     */
    public static String prettify(String json) {
        try {
            // The text is parsed first, so one that is no JSON throws rather than coming back
            // unchanged.
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(MAPPER.readTree(json));
        } catch (IOException e) {
            throw new JsonDeserializationFailedException("Reading JSON failed: " + e.getMessage(), e);
        }
    }
}
