package com.priritor.atlasplugins.samlsso.cluster;

/**
 * Sends a message to the other nodes of the host's cluster, where the registered listeners
 * receive it.
 */
public interface ClusterNotificator {

    /**
     * There is no way to unregister; a registered listener receives every later message.
     */
    void register(ClusterNotificationListener listener);

    void send(String message);
}
