// Host stand-in: one user directory as the host's code reaches it.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.EntityQuery;

import java.util.List;

public interface RemoteDirectory {
    String getDescriptiveName();

    User findUserByName(String name) throws UserNotFoundException, OperationFailedException;

    <T> List<T> searchUsers(EntityQuery<T> query) throws OperationFailedException;

    /** The directory that holds the users: this one, or the remote one a caching directory copies. */
    RemoteDirectory getAuthoritativeDirectory();

    /** Copies the user's current state from the remote directory into the host. */
    void updateUserFromRemoteDirectory(User user) throws OperationFailedException;
}
