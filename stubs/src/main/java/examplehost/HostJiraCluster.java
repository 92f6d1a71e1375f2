// Example host: jira's cluster services for a host that runs on one node (not clustered), and its home directory.
package examplehost;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.cluster.Node;
import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HostJiraCluster implements ClusterManager, ClusterMessagingService, JiraHome {
    private final File home;
    private final Map<ClusterMessageConsumer, String> listeners = new ConcurrentHashMap<>();

    public HostJiraCluster(File home) {
        this.home = home;
    }

    @Override
    public boolean isClustered() {
        return false;
    }

    @Override
    public String getNodeId() {
        return null;
    }

    @Override
    public Set<Node> getAllNodes() {
        return Collections.emptySet();
    }

    @Override
    public Collection<Node> findLiveNodes() {
        return Collections.emptySet();
    }

    @Override
    public void registerListener(String channel, ClusterMessageConsumer consumer) {
        listeners.put(consumer, channel);
    }

    @Override
    public void unregisterListener(ClusterMessageConsumer consumer) {
        listeners.remove(consumer);
    }

    /** There are no other nodes, so the message reaches no one. */
    @Override
    public void sendRemote(String channel, String message) {
    }

    @Override
    public File getHome() {
        return home;
    }
}
