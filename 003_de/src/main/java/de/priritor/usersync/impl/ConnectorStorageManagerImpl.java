/*
 * Stores string values per connector and key in an Active Objects table with CONNECTOR_ID, KEY and
 * VALUE columns, giving each connector its own small key-value store. Every method runs its lookup
 * and change inside one ActiveObjects transaction, so a find followed by a create, update or
 * delete is handled as a single unit. The single-key methods all search with the same CONNECTOR_ID
 * and KEY query and act only on the first matching row, while getAll and removeAll filter by
 * connector alone.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.usersync.api.ConnectorStorageManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.java.ao.DBParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService
public class ConnectorStorageManagerImpl implements ConnectorStorageManager {
    private final ActiveObjects ao;

    /**
     * Takes two positional parameters, which get, set and remove bind in the order connectorId,
     * then key.
     */
    private static final String SEARCH_QUERY = "CONNECTOR_ID = ? AND KEY = ?";

    @Autowired
    public ConnectorStorageManagerImpl(@ComponentImport final ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Optional<String> get(int connectorId, final String key) {
        return ao.executeInTransaction(() -> {
            AoConnectorStorageElement[] elements = ao.find(AoConnectorStorageElement.class,
                    SEARCH_QUERY, connectorId, key);

            if (elements == null || elements.length == 0) {
                return Optional.empty();
            }
            // If several rows match, only the first is read, and a stored null value gives an
            // empty Optional, just as a missing key does.
            return Optional.ofNullable(elements[0].getValue());
        });
    }

    @Override
    public void set(int connectorId, final String key, final String value) {
        ao.executeInTransaction(() -> {
             AoConnectorStorageElement[] elements = ao.find(AoConnectorStorageElement.class,
                    SEARCH_QUERY, connectorId, key);

             // With no row yet, a new one is inserted, so the first set for a key creates it and
             // later calls overwrite it.
             if (elements.length == 0) {
                 return ao.create(AoConnectorStorageElement.class,
                         new DBParam("CONNECTOR_ID", connectorId),
                         new DBParam("KEY", key),
                         new DBParam("VALUE", value));
             }
             else {
                 // Updates the first match in place; without save() the changed value would not be
                 // written back.
                 elements[0].setValue(value);
                 elements[0].save();
                 return elements[0];
             }
        });
    }

    @Override
    public boolean remove(int connectorId, final String key) {
        return ao.executeInTransaction(() -> {
            AoConnectorStorageElement[] elements = ao.find(AoConnectorStorageElement.class,
                    SEARCH_QUERY, connectorId, key);
            if (elements.length == 0) {
                return false;
            }
            // Deletes only the first matching row, and the boolean tells the caller whether
            // anything was there.
            ao.delete(elements[0]);
            return true;
        });
    }

    @Override
    public Map<String, String> getAll(int connectorId) {
        return ao.executeInTransaction(() -> {
            // A repeated key throws IllegalStateException, so one bad row fails the whole call;
            // null values are kept.
            AoConnectorStorageElement[] elements = ao.find(AoConnectorStorageElement.class, "CONNECTOR_ID = ?", connectorId);

            Map<String, String> result = new HashMap<>();
            Arrays.stream(elements).forEach(e -> {
                if (result.containsKey(e.getKey())) {
                    throw new IllegalStateException("Duplicate key " + e.getKey());
                }
                result.put(e.getKey(), e.getValue());
            });
            return result;
        });
    }

    @Override
    public int removeAll(int connectorId) {
        // Bulk SQL delete of every row for the connector, returning the number of rows removed,
        // which is 0 when it had none.
        return ao.executeInTransaction(() -> ao.deleteWithSQL(AoConnectorStorageElement.class, "CONNECTOR_ID = ?", connectorId));
    }
}
