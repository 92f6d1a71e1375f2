// Host stand-in: a user of a directory with its custom attributes.
package com.atlassian.crowd.model.user;

import java.util.Set;

public interface UserWithAttributes extends User {
    /** The values of the attribute, or null if the user does not have it. */
    Set<String> getValues(String key);

    String getValue(String key);

    Set<String> getKeys();
}
