/*
 * Accepts every audit event and discards it; it is the fallback when audit logging is unsupported
 * or its service cannot be loaded.
 */
package de.priritor.usersync.auditlog;

import de.priritor.usersync.spi.Connector;

import javax.annotation.Nonnull;

public class NoOpUserSyncAuditLogService implements UserSyncAuditLogService {
    @Override
    public void connectorUpdated(String connectorId, String oldConfiguration, String newConfiguration) {
        // NoOp
    }

    @Override
    public void connectorCreated(Connector<?> connector) {
        // NoOp
    }

    @Override
    public void connectorRemoved(@Nonnull String uniqueId) {
        // NoOp
    }
}
