/*
 * Publishes change notifications as Properties objects through the EventPublisher, each tagged
 * with an "emitter" value. One kind of event announces a finished sync of a directory. The other
 * carries a single user's attribute changes. Both send methods first return when the connector
 * maps no attribute whose key contains "CONFLUENCE.CP.". createPropertiesForEvent builds the user
 * event, and createAttributeMapFromAtlasUser turns the user before and after the change into
 * string maps for its JSON payload.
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

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LinchPinEventSenderImpl implements LinchpinEventSender {
    private static final Logger logger = LoggerFactory.getLogger(LinchPinEventSenderImpl.class);

    private final EventPublisher eventPublisher;

    @Autowired
    public LinchPinEventSenderImpl(@ComponentImport EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void sendSyncHappenedEvent(@Nonnull SyncStatus syncStatus, @Nonnull Connector<?> connector) {
        // The connector check comes first, so for connectors without content properties nothing
        // else is inspected or logged.
        if (hasNoContentProperties(connector)) {
            return;
        }
        if (syncStatus.getStatus() != Task.Status.DONE) {
            logger.debug("Status is {}, not DONE, nothing to do.", syncStatus.getStatus() );
            return;
        }
        // Only runs that are DONE and end in SUCCESS or PARTIALLY_FAILED produce an event; for
        // example a DONE run with FAILED returns here.
        if ((syncStatus.getSyncStatusResult() != SyncStatus.Result.SUCCESS)
                && (syncStatus.getSyncStatusResult() != SyncStatus.Result.PARTIALLY_FAILED)) {
            logger.debug("SyncStatus result {} is not SUCCESS or PARTIALLY_FAILED, done here.", syncStatus.getSyncStatusResult());
            return;
        }
        long directoryId = connector.getConfiguration().getDirectoryId();
        logger.debug("Sending sync-event for Linchpin from Connector {} with directory {}", connector.getUniqueId(), directoryId);
        // The sync event carries only the emitter and the directory id, not any per-user data.
        Properties properties = new Properties();
        properties.setProperty("emitter", "de.priritor.usersync.sync");
        properties.setProperty("directoryId", String.valueOf(directoryId));
        eventPublisher.publish(properties);
    }

    @Override
    public void sendUserUpdatedEvent(@Nullable AtlasUserResult atlasUserResult, @Nonnull Connector<?> connector) {
        if (hasNoContentProperties(connector)) {
            return;
        }
        if (atlasUserResult == null || !atlasUserResult.getResultingUser().isPresent()) {
            logger.debug("Result is null or no resulting user present, done here.");
            return;
        }
        // Null covers the remaining skip cases, such as a failed or NOT_MODIFIED result, and then
        // no event is published.
        Properties propertiesForChange = createPropertiesForEvent(atlasUserResult);
        if (propertiesForChange == null) {
            return;
        }
        eventPublisher.publish(propertiesForChange);
    }

    @Nullable
    public static Properties createPropertiesForEvent(@Nullable AtlasUserResult atlasUserResult) {
        if (atlasUserResult == null) {
            logger.debug("AtlasUserResult is null, returning null");
            return null;
        }
        if (!atlasUserResult.isSuccess()) {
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
        // The presence checks above ensure that this orElseThrow and the one for the user key
        // below do not throw.
        AtlasUser resultingUser = atlasUserResult.getResultingUser().orElseThrow(() -> new AtlasUserRuntimeException("No resulting user present!"));
        // A result without an initial user gives a null here, which becomes an empty "before" map
        // in the payload.
        AtlasUser initialUser = atlasUserResult.getInitialUser().orElse(null);

        if (!resultingUser.get("ATTR_USER_KEY").isPresent()) {
            logger.warn("No user key in resulting user, returning null");
            return null;
        }

        @SuppressWarnings({"OptionalGetWithoutIsPresent", "ConstantConditions"})
        String userKey = resultingUser.get("ATTR_USER_KEY").orElseThrow(() -> new AtlasUserRuntimeException("No user key in AtlasUser!"));


        Properties properties = new Properties();

        properties.setProperty("emitter", "de.priritor.usersync.single");
        properties.setProperty("userkey", userKey);
        properties.setProperty("directory", String.valueOf(resultingUser.getReference().getDirectoryId()));

        // The payload pairs the attribute maps of the initial user and the resulting user through
        // BeforeAndAfter, so receivers can compare the two states.
        String payload = JSONUtil.asJson(new BeforeAndAfter(createAttributeMapFromAtlasUser(initialUser), createAttributeMapFromAtlasUser(resultingUser)));
        properties.setProperty("payload", payload);
        return properties;
    }

    /**
     * Only keys whose value is present are copied, so absent attributes do not appear in the map;
     * a null user gives an empty map.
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

    private static boolean hasNoContentProperties(Connector<?> connector) {
        // A single transformer key containing the marker anywhere is enough; for example
        // "X.CONFLUENCE.CP.title" makes this return false.
        if (connector.getAttributeTransformerMap().keySet().stream().anyMatch(key -> key.contains("CONFLUENCE.CP."))) {
            return false;
        }
        logger.debug("No content properties mapped, no need to send an Event to Linchpin");
        return true;
    }

    /**
     * Holder serialized as the user event's payload, with the state before and after the change.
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
