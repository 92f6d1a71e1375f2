// Example host: the CI server's user services over the host user store: users, groups, the logged-in user of the
// current request, and the count of failed logins (the example host counts none).
package examplehost;

import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.bamboo.user.LoginInformationManager;
import com.atlassian.crowd.embedded.api.Group;

public class HostBambooUsers implements BambooUserManager, BambooAuthenticationContext, LoginInformationManager {
    private final HostUserStore store;

    public HostBambooUsers(HostUserStore store) {
        this.store = store;
    }

    @Override
    public BambooUser getBambooUser(String name) {
        return name == null ? null : store.findUser(name).map(u -> (BambooUser) new BambooUser() {
            @Override
            public String getName() {
                return u.name;
            }

            @Override
            public boolean isEnabled() {
                return u.active;
            }
        }).orElse(null);
    }

    @Override
    public Group getGroup(String name) {
        return store.findGroup(name).map(g -> (Group) () -> g.name).orElse(null);
    }

    @Override
    public BambooUser getUser() {
        BambooUser user = getBambooUser(HostCurrentRequest.userName());
        return user != null && user.isEnabled() ? user : null;
    }

    @Override
    public void resetFailedLoginAttemptsCount(String userName) {
        // the example host does not count failed logins
    }
}
