// Host stand-in: bitbucket's topics, messages published to every node of the cluster.
package com.atlassian.bitbucket.topic;

public interface TopicService {
    <T> Topic<T> getTopic(String name, TopicSettings<T> settings);
}
