/*
 * Per-connector string store in which each value is addressed by connector id plus key, with bulk
 * read and bulk removal per connector.
 */
package de.priritor.usersync.api;

import java.util.Map;
import java.util.Optional;

public interface ConnectorStorageManager {

    Optional<String> get(int connectorId, String key);

    void set(int connectorId, String key, String value);

    boolean remove(int connectorId, String key);

    Map<String, String> getAll(int connectorId);

    int removeAll(int connectorId);

}
