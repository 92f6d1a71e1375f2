package de.priritor.usersync.api;

import java.util.Map;
import java.util.Optional;

/**
 * <p>ConnectorStorageManager interface.</p>
 */
public interface ConnectorStorageManager {

    /**
     * <p>get.</p>
     *
     * @param storageKey a {@link java.lang.String} object.
     * @param key        a {@link java.lang.String} object.
     * @return a {@link java.util.Optional} object.
     */
    Optional<String> get(String storageKey, String key);

    /**
     * <p>set.</p>
     *
     * @param storageKey a {@link java.lang.String} object.
     * @param key        a {@link java.lang.String} object.
     * @param value      a {@link java.lang.String} object.
     */
    void set(String storageKey, String key, String value);

    /**
     * <p>remove.</p>
     *
     * @param storageKey a {@link java.lang.String} object.
     * @param key        a {@link java.lang.String} object.
     * @return a boolean.
     */
    boolean remove(String storageKey, String key);

    /**
     * <p>getAll.</p>
     *
     * @param storageKey a {@link java.lang.String} object.
     * @return a {@link java.util.Map} object.
     */
    Map<String, String> getAll(String storageKey);

    /**
     * <p>removeAll.</p>
     *
     * @param storageKey a {@link java.lang.String} object.
     * @return a int.
     */
    int removeAll(String storageKey);

    /**
     * <p>getAllLegacy.</p>
     *
     * @param maxResults a int.
     * @return a {@link java.util.Map} object.
     */
    Map<String, String> getAllLegacy(int maxResults);
}
