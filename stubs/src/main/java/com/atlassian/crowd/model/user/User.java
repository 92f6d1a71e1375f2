// Host stand-in: a user of a directory with its own fields.
package com.atlassian.crowd.model.user;

public interface User extends com.atlassian.crowd.embedded.api.User {
    String getFirstName();

    String getLastName();

    /** The host's stable id of the user; it stays when the user is renamed. */
    String getExternalId();
}
