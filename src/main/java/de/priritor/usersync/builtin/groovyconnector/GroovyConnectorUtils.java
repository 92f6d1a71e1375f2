package de.priritor.usersync.builtin.groovyconnector;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Static helpers only; no instances.
 */
public class GroovyConnectorUtils {

    private GroovyConnectorUtils() {
    }

    /**
     * Will convert a map of the form Map&lt;Object, Object&gt; to Map&lt;String, List&lt;String&gt;&gt;
     * Returns null if the passed map is null.
     * @param objectMap Input object
     * @return typed Map or null if input is null.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static Map<String, List<String>> convertAllToString(Map<Object, Object> objectMap) {
        // Null in means null out, which found() treats as not found.
        if (objectMap == null) {
            return null;
        } else {
            Map<String, List<String>> result = new HashMap<>();
            if (objectMap.isEmpty()) {
                return result;
            } else {
                objectMap.forEach((key, value) -> {
                    List<String> values;
                    // Collections become per-element strings; any other value becomes a
                    // one-element list. Null values or elements throw NullPointerException. Keys
                    // equal as strings overwrite each other, so 1 and "1" leave one entry.
                    if (value instanceof Collection) {
                        values = ((Collection<Object>) value).stream().map(Object::toString).collect(Collectors.toList());
                    } else {
                        values = Collections.singletonList(value.toString());
                    }
                    result.put(key.toString(), values);
                });
            }
            return result;
        }
    }

}
