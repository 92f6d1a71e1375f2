package com.priritor.atlasplugins.samlsso.cluster;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of this node; subclasses call notifiyListeners for each message that arrives
 * from another node.
 */
public abstract class AbstractClusterNotificator implements ClusterNotificator {

    /**
     * Copy-on-write lets register run during delivery; a listener added mid-delivery misses only
     * the message being delivered.
     */
    private final List<ClusterNotificationListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(ClusterNotificationListener listener) {
        listeners.add(listener);
    }

    protected void notifiyListeners(String message) {
        for (ClusterNotificationListener listener : listeners) {
            listener.receiveClusterNotification(message);
        }
    }
}
