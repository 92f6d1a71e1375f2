/*
 * Writes user sync events to the host audit service. A connector update is turned into a diff of
 * the old and new configuration strings, filtered and redacted through AuditLogUtil, and audited
 * only when at least one change remains. Creation and removal log just the connector id as the
 * affected object. Sync start, end and cancel share one builder that loads the connector through
 * the given ConnectorService, prefixes the title with Scheduled or Manual, and attaches the name,
 * unique id and sync status id as extra attributes.
 */
package de.priritor.usersync.auditlog;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditAttribute;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.AuditType;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.audit.entity.CoverageArea;
import com.atlassian.audit.entity.CoverageLevel;

import de.priritor.commons.util.DiffUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewApiUserSyncAuditLogService implements UserSyncAuditLogService {

  private static final Logger logger = LoggerFactory.getLogger(NewApiUserSyncAuditLogService.class);
  private final AuditService auditService;
  /**
   * Empty, so no diff path is dropped before redaction.
   */
  private final Collection<String> pathsToIgnore = Collections.emptyList();
  /**
   * Regex patterns passed to AuditLogUtil; changes at these configuration paths have their old and
   * new values replaced by the redaction marker.
   */
  private final Collection<String> pathToRedact = Arrays.asList("/clientSecret", "/apiToken");
  private static final String UID_TEXT = "Connector Unique ID";
  private static final String NAME_TEXT = "Connector Name";
  private static final String SYNC_STATUS_ID_TEXT = "Sync Status ID";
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
      if (logger.isWarnEnabled()) {
        logger.warn("Failed to calculate diff", e);
      }
      // A failed diff still produces one audit entry, with an empty path and the error text as the
      // from value, so the update is not silently lost.
      changes = Collections.singletonList(
          new DiffUtil.Change("", "Calculating diff failed: " + e.getMessage(), null));
    }
    List<ChangedValue> changedValues = AuditLogUtil.toChangedValues(changes, pathsToIgnore, pathToRedact);
    // Identical configurations yield no changes, so no event is written.
    if (changedValues.isEmpty()) {
      logger.debug("Connector {} is not changed", connectorId);
      return;
    }

    // Event types are given as i18n keys; CATEGORY groups all of this class's events under one
    // category.
    AuditType auditType = AuditType.fromI18nKeys(
            CoverageArea.ECOSYSTEM, CoverageLevel.BASE, CATEGORY, "Connector updated")
        .build();
    AuditResource affectedObject =
        AuditResource.builder(connectorId, TYPE).build();
    AuditEvent event = AuditEvent.builder(auditType)
        .affectedObject(affectedObject)
        .changedValues(changedValues)
        .build();

    auditService.audit(event);
  }

  @Override
  public void connectorCreated(@Nonnull Connector<?> connector) {
    AuditType auditType = AuditType.fromI18nKeys(
            CoverageArea.ECOSYSTEM, CoverageLevel.BASE, CATEGORY, "Connector created")
        .build();
    AuditResource affectedObject = AuditResource.builder(connector.getUniqueId(), TYPE)
        .build();
    AuditEvent event =
        AuditEvent.builder(auditType).affectedObject(affectedObject).build();
    auditService.audit(event);
  }

  @Override
  public void connectorRemoved(@Nonnull String uniqueId) {
    AuditType auditType = AuditType.fromI18nKeys(
            CoverageArea.ECOSYSTEM, CoverageLevel.BASE, CATEGORY, "Connector removed")
        .build();
    AuditResource affectedObject =
        AuditResource.builder(uniqueId, TYPE).build();
    AuditEvent event =
        AuditEvent.builder(auditType).affectedObject(affectedObject).build();
    auditService.audit(event);
  }

  /**
   * A sync event cannot be built without the connector, so any lookup failure is logged as a
   * warning and the event is skipped rather than thrown.
   */
  private void createSyncEvent(
      @Nonnull String title, @Nonnull SyncStatus syncStatus, @Nonnull ConnectorService connectorService) {

    Connector<?> connector;
    try {
      connector =
          connectorService.getConnectorByUniqueId(syncStatus.getConnectorUID()).getConnector();
    } catch (ConnectorNotFoundException
        | ConnectorFactoryNotAvailableException
        | ConfigurationFailedException e) {
      logger.warn("Failed to load connector", e);
      return;
    }
    // For example, a scheduled start becomes "Scheduled Sync Started" and a manual cancel becomes
    // "Manual Sync Canceled".
    String prefix = syncStatus.isScheduled() ? "Scheduled " : "Manual ";
    String fullTitle = prefix + title;
    // Unlike the connector events, the affected object here is named by the connector's name; the
    // unique id goes into an extra attribute instead.
    AuditResource affectedObject =
        AuditResource.builder(connector.getName(), TYPE).build();

    AuditAttribute nameAttr = AuditAttribute.fromI18nKeys(NAME_TEXT, connector.getName())
        .build();
    AuditAttribute uidAttr = AuditAttribute.fromI18nKeys(UID_TEXT, connector.getUniqueId())
        .build();
    AuditAttribute syncStatusIdAttr = AuditAttribute.fromI18nKeys(
            SYNC_STATUS_ID_TEXT, String.valueOf(syncStatus.getId()))
        .build();

    AuditType auditType = AuditType.fromI18nKeys(
            CoverageArea.ECOSYSTEM, CoverageLevel.BASE, CATEGORY, fullTitle)
        .build();

    AuditEvent event = AuditEvent.builder(auditType)
        .affectedObject(affectedObject)
        .extraAttribute(nameAttr)
        .extraAttribute(uidAttr)
        .extraAttribute(syncStatusIdAttr)
        .build();
    auditService.audit(event);
  }

  /**
   * The three sync callbacks differ only in the title they pass to createSyncEvent.
   */
  @Override
  public void syncStarted(@Nonnull SyncStatus syncStatus, @Nonnull ConnectorService connectorService) {
    createSyncEvent("Sync Started", syncStatus, connectorService);
  }

  @Override
  public void syncEnded(@Nonnull SyncStatus syncStatus, @Nonnull ConnectorService connectorService) {
    createSyncEvent("Sync Ended", syncStatus, connectorService);
  }

  @Override
  public void syncCanceled(@Nonnull SyncStatus syncStatus, @Nonnull ConnectorService connectorService) {
    createSyncEvent("Sync Canceled", syncStatus, connectorService);
  }
}
