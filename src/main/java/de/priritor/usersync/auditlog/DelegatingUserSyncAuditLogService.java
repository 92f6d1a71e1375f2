/*
 * Spring component that picks one audit log implementation at construction time and forwards every
 * call to it unchanged. When AuditLogUtil reports that the host supports the audit API, it looks
 * up AuditService through the component locator and wraps it in NewApiUserSyncAuditLogService. If
 * the platform is unsupported or the lookup returns null, it uses the no-op implementation, so
 * callers can use it without checking support themselves.
 */
package de.priritor.usersync.auditlog;

import com.atlassian.audit.api.AuditService;
import com.atlassian.sal.api.component.ComponentLocator;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.spi.Connector;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DelegatingUserSyncAuditLogService implements UserSyncAuditLogService {

  private static final Logger logger = LoggerFactory.getLogger(DelegatingUserSyncAuditLogService.class);

  /**
   * Chosen once in the constructor and never reassigned, so a change in host support only takes
   * effect when the component is recreated.
   */
  private final UserSyncAuditLogService delegate;

  @Inject
  public DelegatingUserSyncAuditLogService(AtlasCompatApiFactory atlasCompatApiFactory) {

    if (AuditLogUtil.supportsAuditLogApi(atlasCompatApiFactory)) {
      AuditService auditService = ComponentLocator.getComponent(AuditService.class);
      // A supported version does not guarantee the service is present, so a null lookup falls back
      // to the no-op implementation instead of failing later on each call.
      if (auditService == null) {
        logger.error("Failed to load AuditService.class, falling back to NoOp-Implementation!");
        delegate = new NoOpUserSyncAuditLogService();
      } else {
        delegate = new NewApiUserSyncAuditLogService(auditService);
      }
    } else {
      delegate = new NoOpUserSyncAuditLogService();
    }
  }

  @Override
  public void connectorUpdated(String connectorId, String oldConfiguration, String newConfiguration) {
    delegate.connectorUpdated(connectorId, oldConfiguration, newConfiguration);
  }

  @Override
  public void connectorCreated(Connector<?> connector) {
    delegate.connectorCreated(connector);
  }

  @Override
  public void connectorRemoved(@Nonnull String uniqueId) {
    delegate.connectorRemoved(uniqueId);
  }

  @Override
  public void syncStarted(@Nonnull SyncStatus syncStatus, @Nonnull ConnectorService connectorService) {
    delegate.syncStarted(syncStatus, connectorService);
  }

  @Override
  public void syncEnded(@Nonnull SyncStatus syncStatus, @Nonnull ConnectorService connectorService) {
    delegate.syncEnded(syncStatus, connectorService);
  }

  @Override
  public void syncCanceled(@Nonnull SyncStatus syncStatus, @Nonnull ConnectorService connectorService) {
    delegate.syncCanceled(syncStatus, connectorService);
  }
}
