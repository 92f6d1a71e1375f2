// Host stand-in: how a cluster event from another confluence node arrives on this node.
package com.atlassian.confluence.event.events.cluster;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class ClusterEventWrapper extends ConfluenceEvent {
    private final ConfluenceEvent event;

    public ClusterEventWrapper(Object source, ConfluenceEvent event) {
        super(source);
        this.event = event;
    }

    public ConfluenceEvent getEvent() {
        return event;
    }
}
