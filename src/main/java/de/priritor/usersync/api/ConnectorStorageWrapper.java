/*
 * Binds one connector UID to a ConnectorStorageManager, so callers read, write and remove string
 * values by key alone; each method forwards to the manager with the stored UID.
 */
package de.priritor.usersync.api;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Wrap a {@link ConnectorStorageManager} for one connector and provide the set/get/remove methods without the connectoruid.
 */
public class ConnectorStorageWrapper {
	private final String connectorUID;
	private final ConnectorStorageManager connectorStorageManager;

	public ConnectorStorageWrapper(@Nonnull String connectorUID, @Nonnull ConnectorStorageManager connectorStorageManager) {
		this.connectorUID = connectorUID;
		this.connectorStorageManager = connectorStorageManager;
	}

	public void setValue(@Nonnull String key, @Nonnull String value) {
		connectorStorageManager.set(connectorUID, key, value);
	}

	public void removeValue(@Nonnull String key) {
		connectorStorageManager.remove(connectorUID, key);
	}

	/**
	 * Returns whatever Optional the manager yields for this connector and key.
	 */
	public Optional<String> getValue(@Nonnull String key) {
		return connectorStorageManager.get(connectorUID, key);
	}
}
