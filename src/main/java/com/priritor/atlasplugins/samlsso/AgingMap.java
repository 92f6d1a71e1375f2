/*
 * Stores key/value pairs together with the time they were put, in two concurrent maps kept in step
 * by synchronized put, remove and cleanup. Expired entries are purged lazily on each get, not on
 * put; putting an existing key again resets its age.
 */
package com.priritor.atlasplugins.samlsso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * This Map stores entries for some time. Older entries will be deleted.
 */
public class AgingMap<K, V> {
    private final Map<K, V> valueMap = new ConcurrentHashMap<K, V>();
    private final Map<K, Long> timestampMap = new ConcurrentHashMap<K, Long>();

    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    public static final long DEFAULT_MAX_AGE = 60L * 60L * 1000L;
    private final long maxAge;

    public AgingMap() {
        this(DEFAULT_MAX_AGE);
    }

    public AgingMap(long maxAge) {
        this.maxAge = maxAge;
    }

    public V get(@Nullable K key) {
        if (key == null) return null;

        // Purging before the lookup ensures an expired entry is never returned.
        cleanup();

        return valueMap.get(key);
    }

    public synchronized void put(K key, V value) {
        long now = System.currentTimeMillis();

        valueMap.put(key, value);
        timestampMap.put(key, now);
    }

    public synchronized void remove(K key) {
        valueMap.remove(key);
        timestampMap.remove(key);
    }

    private synchronized void cleanup() {
        long minTimestamp = System.currentTimeMillis() - maxAge;

        List<K> keysToDelete = new ArrayList<>();
        for (Map.Entry<K, Long> current : timestampMap.entrySet()) {
            // The comparison is strict, so an entry exactly maxAge old is still kept.
            if (current.getValue() < minTimestamp) {
                keysToDelete.add(current.getKey());
            }
        }
        for (K currentKey : keysToDelete) {
            valueMap.remove(currentKey);
            timestampMap.remove(currentKey);
        }
    }

}
