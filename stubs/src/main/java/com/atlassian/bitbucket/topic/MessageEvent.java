// Host stand-in: a message of a bitbucket topic and the node that published it.
package com.atlassian.bitbucket.topic;

import com.atlassian.bitbucket.cluster.ClusterNode;

public class MessageEvent<T> {
    private final ClusterNode source;
    private final T message;

    public MessageEvent(ClusterNode source, T message) {
        this.source = source;
        this.message = message;
    }

    public ClusterNode getSource() {
        return source;
    }

    public T getMessage() {
        return message;
    }
}
