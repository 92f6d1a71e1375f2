// Host stand-in: the settings of a bitbucket topic.
package com.atlassian.bitbucket.topic;

public class TopicSettings<T> {
    private final Class<T> messageType;
    private final boolean dedupePendingMessages;

    private TopicSettings(Class<T> messageType, boolean dedupePendingMessages) {
        this.messageType = messageType;
        this.dedupePendingMessages = dedupePendingMessages;
    }

    public static <T> Builder<T> builder(Class<T> messageType) {
        return new Builder<>(messageType);
    }

    public Class<T> getMessageType() {
        return messageType;
    }

    public boolean isDedupePendingMessages() {
        return dedupePendingMessages;
    }

    public static class Builder<T> {
        private final Class<T> messageType;
        private boolean dedupePendingMessages;

        private Builder(Class<T> messageType) {
            this.messageType = messageType;
        }

        public Builder<T> dedupePendingMessages(boolean dedupe) {
            this.dedupePendingMessages = dedupe;
            return this;
        }

        public TopicSettings<T> build() {
            return new TopicSettings<>(messageType, dedupePendingMessages);
        }
    }
}
