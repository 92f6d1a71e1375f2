// Host stand-in: a bitbucket topic.
package com.atlassian.bitbucket.topic;

public interface Topic<T> {
    void publish(T message);

    /** Returns the subscription id. */
    String subscribe(TopicListener<T> listener);

    void unsubscribe(String subscriptionId);
}
