// Example host: bitbucket's user service over the host user store; users get numeric ids (1, 2, ...) in store order.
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
                int userId = ids.computeIfAbsent(user.key, key -> ids.size() + 1);
                if (userId == id) {
                    return includeInactive || user.active ? applicationUser(userId, user) : null;
                }
            }
        }
        return null;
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
