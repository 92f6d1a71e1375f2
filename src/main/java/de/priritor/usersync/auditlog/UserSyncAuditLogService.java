/*
 * Contract for recording connector lifecycle changes and sync events: an update with old and new
 * configuration strings, creation, removal by unique id, and sync start, cancel and end. Each
 * implementation decides whether and how each event is audited.
 */
package de.priritor.usersync.auditlog;

import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.spi.Connector;

import jakarta.annotation.Nonnull;

public interface UserSyncAuditLogService {
  void connectorUpdated(String connectorId, String oldConfiguration, String newConfiguration);

  void connectorCreated(Connector<?> connector);

  void connectorRemoved(@Nonnull String uniqueId);

  void syncStarted(@Nonnull SyncStatus syncStatus, @Nonnull ConnectorService connectorService);

  void syncCanceled(@Nonnull SyncStatus syncStatus, @Nonnull ConnectorService connectorService);

  void syncEnded(@Nonnull SyncStatus syncStatus, @Nonnull ConnectorService connectorService);
}
