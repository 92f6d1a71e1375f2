package com.priritor.atlasplugins.samlsso.cluster;

/**
 * Receives the messages another node of the cluster sent.
 */
public interface ClusterNotificationListener {

    /**
     * Called synchronously by notifiyListeners, once for each message and registered listener.
     */
    void receiveClusterNotification(String message);
}
