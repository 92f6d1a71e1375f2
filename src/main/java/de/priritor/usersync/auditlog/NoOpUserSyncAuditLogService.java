/*
 * Audit log implementation in which every method does nothing. The delegating service uses it when
 * the host lacks the audit API or the AuditService lookup fails, so in those cases events are
 * simply dropped.
 */
package de.priritor.usersync.auditlog;

import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.spi.Connector;

import jakarta.annotation.Nonnull;

public class NoOpUserSyncAuditLogService implements UserSyncAuditLogService {

  @Override
  public void connectorUpdated(String connectorId, String oldConfiguration, String newConfiguration) {}

  @Override
  public void connectorCreated(Connector<?> connector) {}

  @Override
  public void connectorRemoved(@Nonnull String uniqueId) {}

  @Override
  public void syncStarted(@Nonnull SyncStatus syncStatus, @Nonnull ConnectorService connectorService) {}

  @Override
  public void syncCanceled(@Nonnull SyncStatus syncStatus, @Nonnull ConnectorService connectorService) {}

  @Override
  public void syncEnded(@Nonnull SyncStatus syncStatus, @Nonnull ConnectorService connectorService) {}
}
