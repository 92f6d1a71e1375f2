// Host stand-in: a group of a directory with its own fields.
package com.atlassian.crowd.model.group;

public interface Group extends com.atlassian.crowd.embedded.api.Group {
    long getDirectoryId();

    String getDescription();
}
