// Host stand-in: base class of confluence's events, carrying their source.
package com.atlassian.confluence.event.events;

import java.io.Serializable;

public abstract class ConfluenceEvent implements Serializable {
    private final transient Object source;

    protected ConfluenceEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
