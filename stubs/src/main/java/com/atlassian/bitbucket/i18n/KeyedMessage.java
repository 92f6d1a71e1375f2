// Host stand-in: a message of the git server with its i18n key, in the user's and in the root language.
package com.atlassian.bitbucket.i18n;

public class KeyedMessage {
    private final String key;
    private final String localisedMessage;
    private final String rootMessage;

    public KeyedMessage(String key, String localisedMessage, String rootMessage) {
        this.key = key;
        this.localisedMessage = localisedMessage;
        this.rootMessage = rootMessage;
    }

    public String getKey() {
        return key;
    }

    public String getLocalisedMessage() {
        return localisedMessage;
    }

    public String getRootMessage() {
        return rootMessage;
    }
}
