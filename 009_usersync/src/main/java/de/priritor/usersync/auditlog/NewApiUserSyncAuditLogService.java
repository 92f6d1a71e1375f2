/*
 * Turns connector lifecycle events into audit events sent to the injected AuditService. Each event
 * is tagged with the ecosystem coverage area, the base level and the category constant, and names
 * the connector id as the affected resource of type Connector. Updates diff the old and new
 * configuration strings and pass the changes through AuditLogUtil.toChangedValues to mask secret
 * paths; they are skipped when no change remains. Creation and removal events carry no changed
 * values.
 */
package de.priritor.usersync.auditlog;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.AuditType;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.audit.entity.CoverageArea;
import com.atlassian.audit.entity.CoverageLevel;

import de.priritor.commons.util.DiffUtil;
import de.priritor.usersync.spi.Connector;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewApiUserSyncAuditLogService implements UserSyncAuditLogService {
    private static final Logger logger = LoggerFactory.getLogger(NewApiUserSyncAuditLogService.class);

    private final AuditService auditService;

    /**
     * Empty, so no change is filtered out. Any entry added here is a regular expression that must
     * match a whole change path.
     */
    private final Collection<String> pathsToIgnore = Collections.emptyList();
    /**
     * Changes at exactly these paths keep their path, but both of their values are replaced by the
     * redaction marker, so these secrets never reach the audit log.
     */
    private final Collection<String> pathToRedact = Arrays.asList("/clientSecret", "/apiToken");
    private static final String CATEGORY = "User Sync";
    private static final String TYPE = "Connector";

    public NewApiUserSyncAuditLogService(AuditService auditService) {
        this.auditService = auditService;
    }

    @Override
    public void connectorUpdated(String connectorId, String oldConfiguration, String newConfiguration) {
        List<DiffUtil.Change> changes;
        try {
            changes = DiffUtil.diff(oldConfiguration, newConfiguration);
        } catch (Exception e) {
            // configurations contain secrets, so only the failure itself is logged
            logger.warn("Failed to calculate diff", e);
            // Keeps the update auditable when diffing throws: a single change with an empty path
            // carries the error message as its old value and null as its new one.
            changes = Collections.singletonList(new DiffUtil.Change("", "Calculating diff failed: " + e.getMessage(), null));
        }
        List<ChangedValue> changedValues = AuditLogUtil.toChangedValues(changes, pathsToIgnore, pathToRedact);
        // An empty list means the diff found no difference, so no event is written.
        if (changedValues.isEmpty()) {
            logger.debug("Connector {} is not changed", connectorId);
            return;
        }
        AuditType auditType = AuditType.fromI18nKeys(CoverageArea.ECOSYSTEM, CoverageLevel.BASE, CATEGORY, "Connector updated").build();

        AuditResource affectedObject = AuditResource.builder(connectorId, TYPE).build();
        AuditEvent event = AuditEvent.builder(auditType).affectedObject(affectedObject).changedValues(changedValues).build();
        auditService.audit(event);
    }

    @Override
    public void connectorCreated(@Nonnull Connector<?> connector) {
        AuditType auditType = AuditType.fromI18nKeys(CoverageArea.ECOSYSTEM, CoverageLevel.BASE, CATEGORY, "Connector created").build();

        // The connector's unique id, not its name, identifies the resource, the same kind of id
        // that connectorRemoved receives.
        AuditResource affectedObject = AuditResource.builder(connector.getUniqueId(), TYPE).build();
        AuditEvent event = AuditEvent.builder(auditType).affectedObject(affectedObject).build();
        auditService.audit(event);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void connectorRemoved(@Nonnull String uniqueId) {
        AuditType auditType = AuditType.fromI18nKeys(CoverageArea.ECOSYSTEM, CoverageLevel.BASE, CATEGORY, "Connector removed").build();

        AuditResource affectedObject = AuditResource.builder(uniqueId, TYPE).build();
        AuditEvent event = AuditEvent.builder(auditType).affectedObject(affectedObject).build();
        auditService.audit(event);
    }
}
