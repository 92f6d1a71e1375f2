// Example host: bitbucket's cluster, storage and topic services for a host that runs on one node: the cluster is
// not running, and a topic delivers each message to this node's subscribers.
package examplehost;

import com.atlassian.bitbucket.cluster.ClusterInformation;
import com.atlassian.bitbucket.cluster.ClusterNode;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.server.StorageService;
import com.atlassian.bitbucket.topic.MessageEvent;
import com.atlassian.bitbucket.topic.Topic;
import com.atlassian.bitbucket.topic.TopicListener;
import com.atlassian.bitbucket.topic.TopicService;
import com.atlassian.bitbucket.topic.TopicSettings;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HostBitbucketCluster implements ClusterService, StorageService, TopicService {
    private static final ClusterNode LOCAL_NODE = new ClusterNode() {
        @Override
        public String getId() {
            return "local";
        }

        @Override
        public boolean isLocal() {
            return true;
        }
    };

    private final File sharedHome;
    private final Map<String, LocalTopic<?>> topics = new ConcurrentHashMap<>();

    public HostBitbucketCluster(File sharedHome) {
        this.sharedHome = sharedHome;
    }

    @Override
    public ClusterInformation getInformation() {
        return new ClusterInformation() {
            @Override
            public boolean isRunning() {
                return false;
            }

            @Override
            public ClusterNode getLocalNode() {
                return LOCAL_NODE;
            }

            @Override
            public Set<ClusterNode> getNodes() {
                return Collections.singleton(LOCAL_NODE);
            }
        };
    }

    @Override
    public Path getSharedHomeDir() {
        return sharedHome.toPath();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Topic<T> getTopic(String name, TopicSettings<T> settings) {
        // The settings argument is ignored in this stub, and a name always maps to one plain
        // topic. In Bitbucket, the settings shape how the topic queues and delivers its messages.
        return (Topic<T>) topics.computeIfAbsent(name, n -> new LocalTopic<T>());
    }

    private static class LocalTopic<T> implements Topic<T> {
        private final Map<String, TopicListener<T>> listeners = new ConcurrentHashMap<>();

        @Override
        public void publish(T message) {
            listeners.values().forEach(listener -> listener.onMessage(new MessageEvent<>(LOCAL_NODE, message)));
        }

        @Override
        public String subscribe(TopicListener<T> listener) {
            String id = UUID.randomUUID().toString();
            listeners.put(id, listener);
            return id;
        }

        @Override
        public void unsubscribe(String subscriptionId) {
            listeners.remove(subscriptionId);
        }
    }
}
