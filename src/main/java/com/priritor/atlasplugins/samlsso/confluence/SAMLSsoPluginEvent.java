package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEvent;

/**
 * A message of this app that the wiki sends to its other cluster nodes.
 */
public class SAMLSsoPluginEvent extends ConfluenceEvent implements ClusterEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Set once by the constructor and never changed; it may be null, because the constructor does
     * not check it.
     */
    private final String message;

    public SAMLSsoPluginEvent(Object source, String message) {
        super(source);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
