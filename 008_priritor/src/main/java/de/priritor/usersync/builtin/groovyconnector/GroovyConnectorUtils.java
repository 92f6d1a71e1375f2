/*
 * Converts loosely typed attribute maps produced by scripts into maps from String keys to lists of
 * strings.
 */
package de.priritor.usersync.builtin.groovyconnector;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GroovyConnectorUtils {

    private GroovyConnectorUtils() {
        // hide constructor
    }

    @Nullable
    public static Map<String, List<String>> convertAllToString(Map<Object, Object> objectMap) {
        if (objectMap == null) {
            return null;
        }
        Map<String, List<String>> result = new HashMap<>();
        if (objectMap.isEmpty()) {
            return result;
        }

        objectMap.forEach((key, value) -> {
            final List<String> values;
            if (value instanceof Collection) {
                values = ((Collection<?>) value).stream().map(Object::toString).collect(Collectors.toList());
            } else {
                values = Collections.singletonList(value.toString());
            }
            result.put(key.toString(), values);
        });

        return result;
    }
}
