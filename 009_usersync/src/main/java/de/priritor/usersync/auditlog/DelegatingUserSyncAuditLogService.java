/*
 * Routes the three connector audit events to one delegate that the constructor picks once. It uses
 * the AuditService-backed implementation when the platform passes the version check and an
 * AuditService can be located, and the no-op one otherwise. Callers see a single Spring component
 * on any platform, and every method forwards its arguments unchanged.
 */
package de.priritor.usersync.auditlog;

import com.atlassian.audit.api.AuditService;
import com.atlassian.sal.api.component.ComponentLocator;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.usersync.spi.Connector;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DelegatingUserSyncAuditLogService implements UserSyncAuditLogService {
    private static final Logger logger = LoggerFactory.getLogger(DelegatingUserSyncAuditLogService.class);

    /**
     * Final and set in every constructor branch, so the choice made at startup holds for the
     * lifetime of this bean.
     */
    private final UserSyncAuditLogService delegate;

    @Autowired
    public DelegatingUserSyncAuditLogService(AtlasCompatApiFactory atlasCompatApiFactory) {
        if (AuditLogUtil.supportsAuditLogApi(atlasCompatApiFactory)) {
            // Looked up only after the version check passes. A null result still leads to the
            // no-op delegate, logged as an error rather than thrown, so startup continues.
            AuditService auditService = ComponentLocator.getComponent(AuditService.class);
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
    public void connectorRemoved(@NotNull String uniqueId) {
        delegate.connectorRemoved(uniqueId);
    }
}
