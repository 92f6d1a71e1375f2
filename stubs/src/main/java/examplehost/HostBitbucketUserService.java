// Example host: bitbucket's user service over the host user store (users, groups, memberships); users get numeric
// ids (1, 2, ...) in the order they are first asked for.
package examplehost;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;

import java.util.HashMap;
import java.util.Map;

public class HostBitbucketUserService implements UserService {
    private final HostUserStore store;
    private final Map<String, Integer> ids = new HashMap<>();

    public HostBitbucketUserService(HostUserStore store) {
        this.store = store;
    }

    @Override
    public synchronized ApplicationUser getUserById(int id, boolean includeInactive) {
        for (HostUserStore.StoredDirectory directory : store.getDirectories()) {
            for (HostUserStore.StoredUser user : store.getUsers(directory.id)) {
                // Ids in this stub are handed out in memory as users are met, so they start over
                // with each new instance, unlike Bitbucket's stored user ids. A lookup by an id
                // not yet handed out numbers every user it passes on the way.
                int userId = ids.computeIfAbsent(user.key, key -> ids.size() + 1);
                if (userId == id) {
                    return includeInactive || user.active ? applicationUser(userId, user) : null;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized ApplicationUser getUserByName(String userName) {
        return store.findUser(userName).filter(user -> user.active)
                .map(user -> applicationUser(ids.computeIfAbsent(user.key, key -> ids.size() + 1), user)).orElse(null);
    }

    @Override
    public boolean isUserInGroup(ApplicationUser user, String groupName) {
        return isUserInGroup(user.getName(), groupName);
    }

    @Override
    public boolean isUserInGroup(String userName, String groupName) {
        return store.isUserInGroup(userName, groupName);
    }

    @Override
    public boolean existsGroup(String groupName) {
        return store.findGroup(groupName).isPresent();
    }

    private static ApplicationUser applicationUser(int id, HostUserStore.StoredUser user) {
        return new ApplicationUser() {
            @Override
            public int getId() {
                return id;
            }

            @Override
            public String getName() {
                return user.name;
            }

            @Override
            public String getDisplayName() {
                return user.displayName;
            }

            @Override
            public String getEmailAddress() {
                return user.email;
            }
        };
    }
}
