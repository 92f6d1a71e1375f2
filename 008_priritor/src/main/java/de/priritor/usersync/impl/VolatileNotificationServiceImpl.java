/*
 * Keeps notifications only in memory, keyed by context id and then by message id. Adding a
 * notification with an existing pair replaces the old one, and acknowledging it removes it. Plain
 * HashMaps hold all state, and access is not synchronized.
 */
package de.priritor.usersync.impl;

import de.priritor.usersync.api.Notification;
import de.priritor.usersync.api.NotificationService;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VolatileNotificationServiceImpl implements NotificationService {
    /**
     * Inner maps are created on the first add for a context and stay in place after they become
     * empty.
     */
    private final Map<String, Map<String, Notification>> notificationMap = new HashMap<>();

    @Override
    public void add(@Nonnull Notification notification) {
        Map<String, Notification> currentConnectorMap =
                this.notificationMap.computeIfAbsent(notification.getContextId(), k -> new HashMap<>());
        currentConnectorMap.put(notification.getMessageId(), notification);
    }

    @Override
    @Nullable
    public Notification get(@Nonnull String contextId, @Nonnull String msgId) {
        Map<String, Notification> currentConnectorMap = this.notificationMap.get(contextId);
        if (currentConnectorMap == null) {
            // Returns null for an unknown context as well as for an unknown message id.
            return null;
        }
        return currentConnectorMap.get(msgId);
    }

    @Override
    public List<Notification> getAll() {
        List<Notification> ret = new ArrayList<>();
        for (Map.Entry<String, Map<String, Notification>> current : this.notificationMap.entrySet()) {
            ret.addAll(current.getValue().values());
        }
        return ret;
    }

    @Override
    public List<Notification> getAll(String contextId) {
        // Returns a new list, which is empty for an unknown context.
        return new ArrayList<>(
                this.notificationMap.getOrDefault(contextId, Collections.emptyMap()).values());
    }

    @Override
    public void ack(String contextId, @Nonnull String messageId) {
        Map<String, Notification> mapPerConnector = this.notificationMap.get(contextId);
        if (mapPerConnector != null) {
            mapPerConnector.remove(messageId);
        }
    }
}
