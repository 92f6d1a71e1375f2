// Host stand-in: the CI server's users and groups.
package com.atlassian.bamboo.user;

import com.atlassian.crowd.embedded.api.Group;

public interface BambooUserManager {
    /** The user of this name, or null. */
    BambooUser getBambooUser(String name);

    /** The group of this name, or null. */
    Group getGroup(String name);
}
