/*
 * Publishes Properties objects through EventPublisher after user syncs: one event when a whole
 * sync has finished, and one for each changed user. Both kinds are sent only when the connector
 * has an attribute-transformer key containing "CONFLUENCE.CP.". A sync event carries the emitter
 * and the directory id. A user event also carries the user key and a JSON payload of the user's
 * attributes before and after the change. createPropertiesForEvent builds the user event and
 * returns null for every case that must not be published.
 */
package de.priritor.usersync.impl;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.task.api.Task;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.LinchpinEventSender;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.util.UserSyncUtils;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LinchPinEventSenderImpl implements LinchpinEventSender {

  private static final Logger logger = LoggerFactory.getLogger(LinchPinEventSenderImpl.class);

  private final EventPublisher eventPublisher;

  @Inject
  public LinchPinEventSenderImpl(@ComponentImport EventPublisher eventPublisher) {

    this.eventPublisher = eventPublisher;
  }

  @Override
  public void sendSyncHappenedEvent(
      @Nonnull SyncStatus syncStatus, @Nonnull Connector<?> connector) {

    // The connector mapping is checked before anything about the sync status.
    if (hasNoContentProperties(connector)) {
      return;
    }

    // Only finished tasks are considered; any other status is logged and skipped.
    if (syncStatus.getStatus() != Task.Status.DONE) {
      logger.debug("Status is {}, not DONE, nothing to do.", syncStatus.getStatus());
      return;
    }

    // only successful or partially failed syncs are reported
    if (syncStatus.getSyncStatusResult() != SyncStatus.Result.SUCCESS
        && syncStatus.getSyncStatusResult() != SyncStatus.Result.PARTIALLY_FAILED) {
      logger.debug(
          "SyncStatus result {} is not SUCCESS or PARTIALLY_FAILED, done here.",
          syncStatus.getSyncStatusResult());
      return;
    }

    // The directory id comes from the connector configuration and is sent as a string beside the
    // fixed emitter "de.priritor.usersync.sync".
    long directoryId = connector.getConfiguration().getDirectoryId();
    logger.debug(
        "Sending sync-event for Linchpin from Connector {} with directory {}",
        connector.getUniqueId(),
        directoryId);

    Properties properties = new Properties();
    properties.setProperty("emitter", "de.priritor.usersync.sync");
    properties.setProperty("directoryId", String.valueOf(directoryId));

    eventPublisher.publish(properties);
  }

  @Override
  public void sendUserUpdatedEvent(
      @Nullable AtlasUserResult atlasUserResult, @Nonnull Connector<?> connector) {

    if (hasNoContentProperties(connector)) {
      return;
    }

    // Skips a missing result or one without a resulting user before any properties are built.
    if (atlasUserResult == null || !atlasUserResult.getResultingUser().isPresent()) {
      logger.debug("Result is null or no resulting user present, done here.");
      return;
    }

    Properties propertiesForChange = createPropertiesForEvent(atlasUserResult);

    if (propertiesForChange == null) {
      // reason already logged in method.
      return;
    }

    // now, publish
    eventPublisher.publish(propertiesForChange);
  }

  /**
   * Returns null when the result is null, fails UserSyncUtils.checkSuccess, is NOT_MODIFIED or has
   * no resulting user; otherwise returns properties with emitter, userkey, directory and payload.
   */
  @Nullable
  public static Properties createPropertiesForEvent(@Nullable AtlasUserResult atlasUserResult) {

    if (atlasUserResult == null) {
      logger.debug("AtlasUserResult is null, returning null");
      return null;
    }

    if (!UserSyncUtils.checkSuccess(atlasUserResult)) {
      logger.debug("Result is not successful, returning null");
      return null;
    }

    if (atlasUserResult.getOperation() == AtlasUserResult.Operation.NOT_MODIFIED) {
      logger.debug("User is not modified, returning null");
      return null;
    }
    if (!atlasUserResult.getResultingUser().isPresent()) {
      logger.debug("No resulting user in result, returning null");
      return null;
    }
    // The presence check just above means this orElseThrow does not fire.
    AtlasUser resultingUser =
        atlasUserResult
            .getResultingUser()
            .orElseThrow(() -> new AtlasUserRuntimeException("No resulting user present!"));
    // The initial user may be absent, for example for a newly created user; the "before" map is
    // then empty.
    AtlasUser initialUser = atlasUserResult.getInitialUser().orElse(null);
    if (!resultingUser.get("ATTR_USER_KEY").isPresent()) {
      // Without a user key the user cannot be identified uniquely; this is an error in user-sync.
      logger.warn("No user key in resulting user, returning null");
    }
    // When the key is missing, the warning above is followed by this AtlasUserRuntimeException
    // rather than a null return.
    String userKey =
        resultingUser
            .get("ATTR_USER_KEY")
            .orElseThrow(() -> new AtlasUserRuntimeException("No user key in AtlasUser!"));

    Properties properties = new Properties();
    properties.setProperty("emitter", "de.priritor.usersync.single");
    properties.setProperty("userkey", userKey);
    // The directory id is read from the resulting user's reference, not from the connector.
    properties.setProperty(
        "directory", String.valueOf(resultingUser.getReference().getDirectoryId()));
    // The payload holds both attribute maps, serialised from BeforeAndAfter through its getters.
    String payload =
        JSONUtil.asJson(
            new BeforeAndAfter(
                createAttributeMapFromAtlasUser(initialUser),
                createAttributeMapFromAtlasUser(resultingUser)));
    properties.setProperty("payload", payload);
    return properties;
  }

  /**
   * Copies only attributes that have a value; a null user gives an empty, unmodifiable map.
   * Example: keys a and b with only a set gives {a=value}.
   */
  public static Map<String, String> createAttributeMapFromAtlasUser(@Nullable AtlasUser atlasUser) {

    if (atlasUser == null) {
      return Collections.emptyMap();
    }
    Map<String, String> retMap = new HashMap<>();
    for (String key : atlasUser.getAttributeKeys()) {
      atlasUser.get(key).ifPresent(value -> retMap.put(key, value));
    }
    return retMap;
  }

  /**
   * Returns true when events must be skipped. A single key containing "CONFLUENCE.CP." is enough
   * to enable events, e.g. "CONFLUENCE.CP.team".
   */
  private static boolean hasNoContentProperties(Connector<?> connector) {
    // do not do Linchpin stuff without Content properties mapping
    if (connector.getAttributeTransformerMap().keySet().stream()
        .anyMatch(key -> key.contains("CONFLUENCE.CP."))) {
      return false;
    }
    logger.debug("No content properties mapped, no need to send an Event to Linchpin");
    return true;
  }

  /**
   * Holder that JSONUtil turns into the payload; its getters expose the two maps.
   */
  private static class BeforeAndAfter {

    private final Map<String, String> before;
    private final Map<String, String> after;

    public BeforeAndAfter(Map<String, String> before, Map<String, String> after) {

      this.before = before;
      this.after = after;
    }

    public Map<String, String> getBefore() {

      return before;
    }

    public Map<String, String> getAfter() {

      return after;
    }
  }
}
