// Example host: the issue tracker's user services over the host user store: users by name, the logged-in user of the
// current request, groups by name, and the record of logins (kept in the user's attributes login.count and
// login.lastLoginMillis).
package examplehost;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collections;
import java.util.Optional;
import java.util.HashSet;

public class HostJiraUsers implements UserManager, LoginService, GroupPickerSearchService, JiraAuthenticationContext {
    private static final String LOGIN_COUNT = "login.count";
    private static final String LAST_LOGIN = "login.lastLoginMillis";

    private final HostUserStore store;

    public HostJiraUsers(HostUserStore store) {
        this.store = store;
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        return userName == null ? null : store.findUser(userName).map(HostJiraUsers::applicationUser).orElse(null);
    }

    private static ApplicationUser applicationUser(HostUserStore.StoredUser user) {
        return new ApplicationUser() {
            @Override
            public String getName() {
                return user.name;
            }

            @Override
            public boolean isActive() {
                return user.active;
            }
        };
    }

    @Override
    public boolean isLoggedInUser() {
        String name = HostCurrentRequest.userName();
        return name != null && store.findUser(name).filter(u -> u.active).isPresent();
    }

    @Override
    public Group getGroupByName(String groupName) {
        return store.findGroup(groupName).map(g -> (Group) () -> g.name).orElse(null);
    }

    @Override
    public LoginInfo getLoginInfo(String userName) {
        Optional<String> count = store.findUser(userName).map(u -> u.attributes.getOrDefault(LOGIN_COUNT, Collections.emptySet()))
                .flatMap(values -> values.stream().findFirst());
        return () -> count.map(Long::valueOf).orElse(null);
    }

    @Override
    public void updateLastLoginTime(ApplicationUser user) {
        // Only the count and this login's time are kept, and the earlier time is overwritten,
        // whereas Jira's LoginInfo also reports the previous login time.
        synchronized (store) {
            store.findUser(user.getName()).ifPresent(u -> {
                Long count = getLoginInfo(u.name).getLoginCount();
                u.attributes.put(LOGIN_COUNT, new HashSet<>(Collections.singleton(String.valueOf(count == null ? 1 : count + 1))));
                u.attributes.put(LAST_LOGIN, new HashSet<>(Collections.singleton(String.valueOf(System.currentTimeMillis()))));
            });
        }
    }

    @Override
    public void resetFailedLoginCount(ApplicationUser user) {
        // the example host does not count failed logins
    }
}
