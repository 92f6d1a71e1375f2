// Host stand-in: the wiki's users and groups.
package com.atlassian.confluence.user;

import com.atlassian.crowd.embedded.api.Group;
import com.opensymphony.module.propertyset.PropertySet;

public interface UserAccessor {
    /** The user of this name, or null. */
    ConfluenceUser getUserByName(String name);

    boolean isDeactivated(ConfluenceUser user);

    /** The group of this name, or null. */
    Group getGroup(String name);

    /** The user's properties. */
    PropertySet getPropertySet(ConfluenceUser user);
}
