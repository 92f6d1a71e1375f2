// Example host: reach into one directory of the host user store. The store is where the users are, so each
// directory is its own authoritative directory and has nothing to copy from elsewhere.
package examplehost;

import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.EntityQuery;

import java.util.List;

public class HostDirectoryInstanceLoader implements DirectoryInstanceLoader {
    private final HostDirectoryManager directoryManager;

    public HostDirectoryInstanceLoader(HostUserStore store) {
        this.directoryManager = new HostDirectoryManager(store);
    }

    @Override
    public RemoteDirectory getDirectory(Directory directory) {
        long id = directory.getId();
        return new RemoteDirectory() {
            @Override
            public String getDescriptiveName() {
                return directory.getName();
            }

            @Override
            public User findUserByName(String name) throws UserNotFoundException, OperationFailedException {
                try {
                    return directoryManager.findUserByName(id, name);
                } catch (DirectoryNotFoundException e) {
                    throw new OperationFailedException(e.getMessage());
                }
            }

            @Override
            public <T> List<T> searchUsers(EntityQuery<T> query) throws OperationFailedException {
                try {
                    return directoryManager.searchUsers(id, query);
                } catch (DirectoryNotFoundException e) {
                    throw new OperationFailedException(e.getMessage());
                }
            }

            @Override
            public RemoteDirectory getAuthoritativeDirectory() {
                return this;
            }

            @Override
            public void updateUserFromRemoteDirectory(User user) {
                // the store holds the user itself, there is no other copy to update from
            }
        };
    }
}
