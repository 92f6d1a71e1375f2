// Host stand-in: a group of a directory with its custom attributes.
package com.atlassian.crowd.model.group;

import java.util.Set;

public interface GroupWithAttributes extends Group {
    /** The values of the attribute, or null if the group does not have it. */
    Set<String> getValues(String key);

    Set<String> getKeys();
}
