/*
 * Declares the three connector lifecycle events that are audit-logged: update with old and new
 * configuration, creation, and removal by unique id.
 */
package de.priritor.usersync.auditlog;

import de.priritor.usersync.spi.Connector;

import javax.annotation.Nonnull;

public interface UserSyncAuditLogService {
    void connectorUpdated(String connectorId, String oldConfiguration, String newConfiguration);

    void connectorCreated(Connector<?> connector);

    void connectorRemoved(@Nonnull String uniqueId);
}
