/*
 * Keeps notifications in memory only, grouped first by context id and then by message id, so
 * nothing is stored beyond this instance's lifetime. Adding a notification with an existing
 * context and message id replaces the earlier one, and acknowledging removes it.
 */
package de.priritor.usersync.impl;

import de.priritor.usersync.api.Notification;
import de.priritor.usersync.api.NotificationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class VolatileNotificationServiceImpl implements NotificationService {

    /**
     * Outer key is the notification's context id, inner key its message id.
     */
    private final Map<String, Map<String, Notification>> notificationMap = new HashMap<>();

    @Override
    public void add(@Nonnull Notification notification) {
        Map<String, Notification> currentConnectorMap = this.notificationMap.computeIfAbsent(notification.getContextId(),
                                                                                             k -> new HashMap<>());
        currentConnectorMap.put(notification.getMessageId(), notification);
    }

    @Override
    @Nullable
    public Notification get(@Nonnull String contextId, @Nonnull String msgId) {
        Map<String, Notification> currentConnectorMap = this.notificationMap.get(contextId);
        // An unknown context yields null without creating an empty inner map.
        if (currentConnectorMap == null) {
            return null;
        }
        return currentConnectorMap.get(msgId);
    }

    @Override
    public List<Notification> getAll() {
        List<Notification> ret = new ArrayList<>();
        // Order follows HashMap iteration, not the order notifications were added.
        for (Map.Entry<String, Map<String, Notification>> current : this.notificationMap.entrySet()) {
            ret.addAll(current.getValue()
                              .values());
        }
        return ret;
    }

    @Override
    public List<Notification> getAll(String contextId) {
        // Returns a fresh list; an unknown context gives an empty one.
        return new ArrayList<>(this.notificationMap.getOrDefault(contextId, Collections.emptyMap())
                                                   .values());
    }

    @Override
    public void ack(String contextId, @Nonnull String messageId) {
        Map<String, Notification> mapPerConnector = this.notificationMap.get(contextId);
        // Acknowledging an unknown context or message does nothing, and emptied inner maps are
        // kept.
        if (mapPerConnector != null) {
            mapPerConnector.remove(messageId);
        }
    }

}
