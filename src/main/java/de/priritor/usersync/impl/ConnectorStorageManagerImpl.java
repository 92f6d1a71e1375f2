/*
 * Key-value store for each connector UID, kept in Active Objects; each call runs in its own
 * transaction. get, set and remove act on the first row matching UID and key, and set updates that
 * row or creates one. getAll gathers every pair for a UID. getAllLegacy reads the older table
 * keyed by a numeric connector id, and removeAll deletes every row of a UID in bulk.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.usersync.api.ConnectorStorageManager;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.java.ao.DBParam;

import org.springframework.stereotype.Component;

@Component
@ExportAsService
public class ConnectorStorageManagerImpl implements ConnectorStorageManager {

  private final ActiveObjects ao;
  /**
   * Two placeholders, bound as connector UID first, then key.
   */
  private static final String SEARCH_QUERY = "CONN_UID = ? AND KEY = ?";

  @Inject
  public ConnectorStorageManagerImpl(@ComponentImport ActiveObjects ao) {

    this.ao = ao;
  }

  @Override
  public Optional<String> get(String connectorUID, String key) {

    return ao.executeInTransaction(
        () -> {
          AoConnectorStorageElement[] elements =
              ao.find(AoConnectorStorageElement.class, SEARCH_QUERY, connectorUID, key);
          // No row gives an empty Optional, and so does a row whose stored value is null, through
          // ofNullable.
          if (elements == null || elements.length == 0) {
            return Optional.empty();
          }
          // With duplicate rows, only the first row the lookup returns is used.
          return Optional.ofNullable(elements[0].getValue());
        });
  }

  @Override
  public void set(String connectorUID, String key, String value) {

    ao.executeInTransaction(
        () -> {
          AoConnectorStorageElement[] elements =
              ao.find(AoConnectorStorageElement.class, SEARCH_QUERY, connectorUID, key);
          // Creates a row when none exists; otherwise only the first match is updated and any
          // other duplicates keep their old values.
          if (elements.length == 0) {
            return ao.create(
                AoConnectorStorageElement.class,
                new DBParam[] {
                  new DBParam("CONN_UID", connectorUID),
                  new DBParam("KEY", key),
                  new DBParam("VALUE", value)
                });
          }
          elements[0].setValue(value);
          elements[0].save();
          return elements[0];
        });
  }

  @Override
  public boolean remove(String connectorUID, String key) {

    return ao.executeInTransaction(
        () -> {
          AoConnectorStorageElement[] elements =
              ao.find(AoConnectorStorageElement.class, SEARCH_QUERY, connectorUID, key);
          if (elements.length == 0) {
            return false;
          }
          // Deletes only the first match; true means one row was removed.
          ao.delete(elements[0]);
          return true;
        });
  }

  @Override
  public Map<String, String> getAll(String connectorUID) {

    return ao.executeInTransaction(
        () -> {
          AoConnectorStorageElement[] elements =
              ao.find(AoConnectorStorageElement.class, "CONN_UID = ?", connectorUID);
          // A null value is kept as an entry with a null value; if a key occurs twice, the later
          // row wins.
          return Arrays.stream(elements)
              .collect(
                  HashMap<String, String>::new,
                  (m, e) -> m.put(e.getKey(), e.getValue()),
                  HashMap::putAll);
        });
  }

  /**
   * Reads the old table keyed by a numeric connector id; it has the toMap limits on duplicate keys
   * and null values.
   */
  @Override
  public Map<String, String> getAllLegacy(int legacyConnectorId) {

    return ao.executeInTransaction(
        () -> {
          AoLegacyConnectorStorageElement[] elements =
              ao.find(AoLegacyConnectorStorageElement.class, "CONNECTOR_ID = ?", legacyConnectorId);
          // Example: two rows with key "x", or a row with a null value, make the whole call fail.
          return Arrays.stream(elements)
              .collect(
                  Collectors.toMap(
                      AoLegacyConnectorStorageElement::getKey,
                      AoLegacyConnectorStorageElement::getValue));
        });
  }

  @Override
  public int removeAll(String connectorUID) {

    // Returns the number of rows deleted, 0 when the UID has none.
    return ao.executeInTransaction(
        () -> ao.deleteWithSQL(AoConnectorStorageElement.class, "CONN_UID = ?", connectorUID));
  }
}
