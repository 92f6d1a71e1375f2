package de.priritor.commons.data;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.priritor.commons.util.JSONUtil;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * A JSON-like tree: maps with string keys, lists, and the scalars string, number and boolean. Values are held as
 * plain Java maps, lists and scalars; a {@link MapStructuredData} or {@link ListStructuredData} taken from the tree is
 * a view, so changing it changes the tree. Values that are put in are copied into plain form.
 * <p>
 * Paths are Groovy expressions that continue from the root, e.g. {@code "id"}, {@code "profile?.name"},
 * {@code "groups.collect{it.email}"}, {@code "data.'X-RateLimit-Limit'"}, {@code "\"@odata.type\""} or, on a list,
 * {@code "findAll{ it.USERID?.first() == \"x\" }"}.
 */
@JsonSerialize(using = StructuredData.Serializer.class)
@JsonDeserialize(using = StructuredData.Deserializer.class)
public class StructuredData {

    /**
     * Shared by parseJson, the deserializers and normalize; it is never reconfigured after
     * creation.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String ROOT_VARIABLE = "structuredDataRoot";
    /**
     * Paths like "id" that are plain identifiers; on a map they are looked up directly without
     * Groovy.
     */
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    /**
     * A whole path in double quotes, read as a literal key. Backslash and $ are excluded because
     * Groovy would treat them as escapes or interpolation.
     */
    private static final Pattern QUOTED_KEY = Pattern.compile("\"([^\"\\\\$]*)\"");
    /**
     * Caps the compiled-class cache; the access-ordered LinkedHashMap then drops the least
     * recently used expression.
     */
    private static final int MAX_CACHED_EXPRESSIONS = 500;
    /**
     * Synchronized because a get on an access-ordered map also reorders it.
     */
    private static final Map<String, Class<? extends Script>> COMPILED_EXPRESSIONS = Collections.synchronizedMap(
            new LinkedHashMap<String, Class<? extends Script>>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Class<? extends Script>> eldest) {
                    return size() > MAX_CACHED_EXPRESSIONS;
                }
            });

    /**
     * Plain form: null, String, Number, Boolean, Map&lt;String, Object&gt; or List&lt;Object&gt; of plain values.
     */
    final Object value;

    /**
     * Not copied; callers must pass plain form.
     */
    StructuredData(@Nullable Object value) {
        this.value = value;
    }

    @Nonnull
    public static MapStructuredData create() {
        return new MapStructuredData(new LinkedHashMap<>(), true);
    }

    @Nonnull
    public static MapStructuredData create(@Nonnull Map<String, ?> map) {
        return new MapStructuredData(map);
    }

    /**
     * @return a {@link ListStructuredData}
     */
    @Nonnull
    public static StructuredData create(@Nonnull List<?> list) {
        return new ListStructuredData(list);
    }

    /**
     * A copy of the data.
     */
    @Nonnull
    public static StructuredData create(@Nonnull StructuredData data) {
        // normalize builds new maps and lists, so the copy shares nothing with the original.
        return wrap(normalize(data));
    }

    /**
     * @throws StructuredDataException if the text is no JSON
     */
    @Nonnull
    public static StructuredData parseJson(@Nullable String json) {
        // A null text is an error, never an absent result.
        if (json == null) {
            throw new StructuredDataException("No JSON to parse");
        }
        try {
            return wrap(normalize(MAPPER.readValue(json, Object.class)));
        } catch (IOException e) {
            throw new StructuredDataException("Parsing JSON failed: " + e.getMessage(), e);
        }
    }

    /**
     * Compiles a path expression once, for use with {@link #find(Script)} and the other lookups.
     *
     * @throws StructuredDataException if the expression is no valid Groovy
     */
    @Nonnull
    public static Script prepareFind(@Nonnull String expression) {
        // The Script is returned with an empty binding; find(Script) runs only its class, with a
        // binding of its own.
        return InvokerHelper.createScript(compile(expression), new Binding());
    }

    private static Class<? extends Script> compile(String expression) {
        // Trimmed, so " id " and "id" share one cache entry.
        final String trimmed = expression.trim();
        Class<? extends Script> compiled = COMPILED_EXPRESSIONS.get(trimmed);
        // get and put lock separately, so two threads may both compile one expression; the later
        // put replaces the earlier class.
        if (compiled == null) {
            // An empty path evaluates the root itself; "profile?.name" becomes
            // "structuredDataRoot.profile?.name".
            final String script = trimmed.isEmpty() ? ROOT_VARIABLE : ROOT_VARIABLE + "." + trimmed;
            try {
                // A shell of its own, so a class dropped from the cache can be unloaded with its class loader.
                compiled = new GroovyShell(StructuredData.class.getClassLoader()).parse(script).getClass();
            } catch (RuntimeException e) {
                throw new StructuredDataException("Invalid path expression " + expression + ": " + e.getMessage(), e);
            }
            COMPILED_EXPRESSIONS.put(trimmed, compiled);
        }
        return compiled;
    }

    /**
     * @return the value at the path, or null if it is absent (a missing step such as "profile" in "profile.name"
     * counts as absent)
     * @throws StructuredDataException if the expression fails otherwise
     */
    @Nullable
    public StructuredData find(@Nonnull String expression) {
        // Only on maps: on a list Groovy's "id" collects the property of each element, which a
        // direct lookup would not do. The expression is not trimmed here, so " id" goes through
        // Groovy.
        if (value instanceof Map) {
            Matcher quoted = QUOTED_KEY.matcher(expression);
            if (PLAIN_KEY.matcher(expression).matches()) {
                return wrapPresent(((Map<?, ?>) value).get(expression));
            } else if (quoted.matches()) {
                return wrapPresent(((Map<?, ?>) value).get(quoted.group(1)));
            }
        }
        return evaluate(compile(expression), expression);
    }

    @Nullable
    public StructuredData find(@Nonnull Script expression) {
        // The generated class name stands in for the expression in error messages.
        return evaluate(expression.getClass(), expression.getClass().getSimpleName());
    }

    @Nullable
    private StructuredData evaluate(Class<? extends Script> compiled, String expression) {
        // A new binding for each evaluation, so concurrent finds on different data share no state.
        final Binding binding = new Binding();
        binding.setVariable(ROOT_VARIABLE, value);
        final Object result;
        try {
            result = InvokerHelper.createScript(compiled, binding).run();
        } catch (NullPointerException e) {
            return null;
        } catch (RuntimeException e) {
            throw new StructuredDataException("Evaluating " + expression + " failed: " + e.getMessage(), e);
        }
        // A plain result is wrapped as is, so a found map or list is part of this tree and changes
        // to it write through; anything else is copied.
        return wrapPresent(isPlain(result) ? result : normalize(result));
    }

    @Nullable
    private static StructuredData wrapPresent(@Nullable Object plain) {
        return plain == null ? null : wrap(plain);
    }

    /**
     * Like {@link #find(String)}, but an absent value is an empty StructuredData.
     */
    @Nonnull
    public StructuredData findOrEmpty(@Nonnull String expression) {
        return orEmpty(find(expression));
    }

    @Nonnull
    public StructuredData findOrEmpty(@Nonnull Script expression) {
        return orEmpty(find(expression));
    }

    /**
     * The value at the path as a string (see {@link #asString()}), or null if it is absent.
     */
    @Nullable
    public String findString(@Nonnull String expression) {
        // An absent value becomes an empty StructuredData, whose asString() is null.
        return orEmpty(find(expression)).asString();
    }

    /**
     * The value at the path as a string, or the default if it is absent.
     */
    public String findString(@Nonnull String expression, String defaultValue) {
        final String found = findString(expression);
        return found == null ? defaultValue : found;
    }

    @Nullable
    public String findString(@Nonnull Script expression) {
        return orEmpty(find(expression)).asString();
    }

    private static StructuredData orEmpty(@Nullable StructuredData data) {
        return data == null ? new StructuredData(null) : data;
    }

    public boolean isList() {
        return value instanceof List;
    }

    public boolean isMap() {
        return value instanceof Map;
    }

    /**
     * True for an absent value, an empty map or list, and "".
     */
    public boolean isEmpty() {
        // Only these four count as empty; 0, false and "0" do not.
        return value == null
                || value instanceof Map && ((Map<?, ?>) value).isEmpty()
                || value instanceof List && ((List<?>) value).isEmpty()
                || "".equals(value);
    }

    /**
     * @return this list, or null if this is no list
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public ListStructuredData asList() {
        // A new view on each call; changes through it go to this tree.
        return value instanceof List ? new ListStructuredData((List<Object>) value, true) : null;
    }

    /**
     * @return this map, or null if this is no map
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public MapStructuredData asMap() {
        return value instanceof Map ? new MapStructuredData((Map<String, Object>) value, true) : null;
    }

    /**
     * A scalar as string; a list gives its first value, a map its JSON, an absent value null.
     */
    @Nullable
    public String asString() {
        if (value == null) {
            return null;
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            // Recursive, so [["a"]] gives "a"; an empty list gives null.
            return list.isEmpty() ? null : wrap(list.get(0)).asString();
        } else if (value instanceof Map) {
            return toString();
        }
        // Numbers keep their Java form: Integer 1 gives "1", Double 1.0 gives "1.0".
        return value.toString();
    }

    /**
     * The values of a list as strings, leaving out absent ones; a scalar gives a list of one, an absent value an empty
     * list.
     *
     * @throws StructuredDataException for a map
     */
    @Nonnull
    public List<String> asStringList() {
        final List<String> strings = new ArrayList<>();
        if (value instanceof Map) {
            throw new StructuredDataException("A map is no list of strings");
        } else if (value instanceof List) {
            for (Object element : (List<?>) value) {
                // Absent elements are skipped; a nested map element gives its JSON.
                String string = wrap(element).asString();
                if (string != null) {
                    strings.add(string);
                }
            }
        } else if (value != null) {
            strings.add(asString());
        }
        return strings;
    }

    /**
     * The entries of a map with their values as strings (see {@link #asString()}); an absent value gives an empty map.
     *
     * @throws StructuredDataException for a list or scalar
     */
    @Nonnull
    public Map<String, String> asStringMap() {
        final Map<String, String> strings = new LinkedHashMap<>();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((key, element) -> strings.put(String.valueOf(key), wrap(element).asString()));
        } else if (value != null) {
            throw new StructuredDataException("Only a map can be read as a map of strings");
        }
        return strings;
    }

    /**
     * Sets a key of this map to a copy of the value.
     *
     * @throws StructuredDataException if this is no map
     */
    @SuppressWarnings("unchecked")
    public StructuredData put(@Nonnull String key, @Nullable Object newValue) {
        if (!(value instanceof Map)) {
            throw new StructuredDataException("Cannot put " + key + ": not a map");
        }
        ((Map<String, Object>) value).put(key, normalize(newValue));
        return this;
    }

    /**
     * Writes the entries of this map into the target map, this map's values winning; nested maps are merged the same
     * way.
     *
     * @return the target
     */
    @Nonnull
    public StructuredData mergeInto(@Nonnull StructuredData target) {
        if (!(value instanceof Map) || !(target.value instanceof Map)) {
            throw new StructuredDataException("Only a map can be merged into a map");
        }
        // The target is changed in place. Source {a:{x:1}} into target {a:{y:2},b:3} gives
        // {a:{y:2,x:1},b:3}.
        merge(asPlainMap(value), asPlainMap(target.value));
        return target;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asPlainMap(Object value) {
        return (Map<String, Object>) value;
    }

    private static void merge(Map<String, Object> source, Map<String, Object> target) {
        source.forEach((key, sourceValue) -> {
            Object targetValue = target.get(key);
            if (sourceValue instanceof Map && targetValue instanceof Map) {
                merge(asPlainMap(sourceValue), asPlainMap(targetValue));
            } else {
                // A non-map on either side is replaced, and a source null overwrites the target
                // value; the copy keeps target and source from sharing objects.
                target.put(key, normalize(sourceValue));
            }
        });
    }

    /**
     * The elements of a list; an absent value gives none, any other value itself.
     */
    @Nonnull
    public Stream<StructuredData> stream() {
        if (value instanceof List) {
            return ((List<?>) value).stream().map(StructuredData::wrap);
        }
        // A map or scalar is a stream of this one element.
        return value == null ? Stream.empty() : Stream.of(this);
    }

    /**
     * The plain Java value: a map, list, string, number, boolean or null.
     */
    @Nullable
    public Object getValue() {
        // The live plain value, not a copy; changes to it change the tree.
        return value;
    }

    /**
     * JSON
     */
    @Override
    public String toString() {
        return JSONUtil.asJson(value);
    }

    @Override
    public boolean equals(Object o) {
        // Compares plain values, so a view and a copy with the same content are equal, but Integer
        // 1 and Long 1 are not.
        return o instanceof StructuredData && Objects.equals(value, ((StructuredData) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    /**
     * Wraps a plain value without copying it.
     */
    @SuppressWarnings("unchecked")
    static StructuredData wrap(@Nullable Object plain) {
        if (plain instanceof Map) {
            return new MapStructuredData((Map<String, Object>) plain, true);
        } else if (plain instanceof List) {
            return new ListStructuredData((List<Object>) plain, true);
        }
        return new StructuredData(plain);
    }

    /**
     * A copy in plain form: maps get string keys, collections and arrays become lists, StructuredData its value, other
     * objects what Jackson makes of them.
     */
    @Nullable
    static Object normalize(@Nullable Object object) {
        // Scalars are immutable, so they are returned without copying.
        if (object == null || object instanceof String || object instanceof Number || object instanceof Boolean) {
            return object;
        } else if (object instanceof StructuredData) {
            return normalize(((StructuredData) object).value);
        } else if (object instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) object).forEach((key, element) -> map.put(String.valueOf(key), normalize(element)));
            return map;
        } else if (object instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            ((Iterable<?>) object).forEach(element -> list.add(normalize(element)));
            return list;
        } else if (object.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            // Array reflection also covers primitive arrays: int[]{1,2} becomes [1, 2].
            for (int i = 0; i < Array.getLength(object); i++) {
                list.add(normalize(Array.get(object, i)));
            }
            return list;
        } else if (object instanceof CharSequence || object instanceof Character) {
            return object.toString();
        } else if (object instanceof Enum) {
            // The constant name, not toString().
            return ((Enum<?>) object).name();
        } else if (object instanceof Optional) {
            // An empty Optional becomes null.
            return normalize(((Optional<?>) object).orElse(null));
        }
        // Normalized once more, so the tree holds only plain form whatever Jackson returns.
        return normalize(MAPPER.convertValue(object, Object.class));
    }

    /**
     * True if the object is already in plain form.
     */
    private static boolean isPlain(@Nullable Object object) {
        // A map with any non-String key, or a Character or enum anywhere, is not plain and is
        // copied by normalize.
        if (object == null || object instanceof String || object instanceof Number || object instanceof Boolean) {
            return true;
        } else if (object instanceof Map) {
            return ((Map<?, ?>) object).entrySet().stream()
                    .allMatch(entry -> entry.getKey() instanceof String && isPlain(entry.getValue()));
        } else if (object instanceof List) {
            return ((List<?>) object).stream().allMatch(StructuredData::isPlain);
        }
        return false;
    }

    /**
     * Writes the plain value, so StructuredData is plain JSON for every Jackson mapper.
     */
    public static class Serializer extends JsonSerializer<StructuredData> {
        @Override
        public void serialize(StructuredData data, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            // An absent value is written as JSON null.
            serializers.defaultSerializeValue(data.value, gen);
        }
    }

    public static class Deserializer extends JsonDeserializer<StructuredData> {
        @Override
        public StructuredData deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Reads any JSON value; null, scalars, objects and arrays are all accepted here.
            return wrap(normalize(ctxt.readValue(p, Object.class)));
        }
    }
}
