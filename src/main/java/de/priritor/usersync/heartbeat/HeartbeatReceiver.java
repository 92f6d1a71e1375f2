/*
 * Records heartbeat times per cluster node, reads the latest per connector.
 */
package de.priritor.usersync.heartbeat;

public interface HeartbeatReceiver {

    long getLastHeartbeat(int connectorId);

    void addHeartbeat(int clusterNodeId, long time);

    /**
     * Removes old objects
     */
    void cleanup();

}
