// Host stand-in: a subscriber of a bitbucket topic.
package com.atlassian.bitbucket.topic;

public interface TopicListener<T> {
    void onMessage(MessageEvent<T> messageEvent);
}
