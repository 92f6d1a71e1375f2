package de.priritor.commons.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Small helpers for maps.
 */
public final class MapUtil {

    private MapUtil() {
    }

    /**
     * A changeable map of one entry.
     */
    public static <V> Map<String, V> of(String key, V value) {
        // A HashMap, unlike Map.of, accepts a null key or value and allows later puts.
        Map<String, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
