// Example host: the user directory's CrowdService over the host user store: users and groups as
// the host sees them (first active directory in order), memberships including nested groups.
package examplehost;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;

public class HostCrowdService implements CrowdService {
    private final HostUserStore store;

    public HostCrowdService(HostUserStore store) {
        this.store = store;
    }

    @Override
    public User getUser(String name) {
        synchronized (store) {
            return store.findUser(name).map(HostDirectoryManager.HostUser::new).orElse(null);
        }
    }

    @Override
    public Group getGroup(String name) {
        synchronized (store) {
            return store.findGroup(name).map(HostDirectoryManager.HostGroup::new).orElse(null);
        }
    }

    @Override
    public boolean isUserMemberOfGroup(User user, Group group) {
        return store.getGroupsOfUser(user.getDirectoryId(), user.getName(), true).stream()
                .anyMatch(g -> g.equalsIgnoreCase(group.getName()));
    }

    @Override
    public boolean addUserToGroup(User user, Group group) {
        synchronized (store) {
            if (isUserMemberOfGroup(user, group)) {
                return false;
            }
            store.addUserToGroup(user.getDirectoryId(), user.getName(), group.getName());
            return true;
        }
    }
}
