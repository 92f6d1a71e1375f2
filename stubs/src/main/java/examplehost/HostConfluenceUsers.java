// Example host: the wiki's user services over the host user store: users, groups, a user's properties (its
// attributes), and the record of successful logins (attributes login.count and login.lastLoginMillis).
package examplehost;

import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.Group;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Confluence user and login services over HostUserStore: a property is true only if that attribute
 * holds "true"; a successful login raises login.count and records login.lastLoginMillis under the
 * store's lock.
 */
public class HostConfluenceUsers implements UserAccessor, LoginManager {
    private final HostUserStore store;

    public HostConfluenceUsers(HostUserStore store) {
        this.store = store;
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        return name == null ? null : store.findUser(name).map(u -> (ConfluenceUser) () -> u.name).orElse(null);
    }

    @Override
    public boolean isDeactivated(ConfluenceUser user) {
        return store.findUser(user.getName()).map(u -> !u.active).orElse(true);
    }

    @Override
    public Group getGroup(String name) {
        return store.findGroup(name).map(g -> (Group) () -> g.name).orElse(null);
    }

    @Override
    public PropertySet getPropertySet(ConfluenceUser user) {
        return key -> store.findUser(user.getName())
                .map(u -> u.attributes.getOrDefault(key, Collections.emptySet()).contains("true")).orElse(false);
    }

    @Override
    public void onSuccessfulLoginAttempt(String userName, HttpServletRequest request) {
        synchronized (store) {
            store.findUser(userName).ifPresent(u -> {
                Set<String> count = u.attributes.getOrDefault("login.count", Collections.singleton("0"));
                u.attributes.put("login.count", new HashSet<>(Collections.singleton(String.valueOf(Long.parseLong(count.iterator().next()) + 1))));
                u.attributes.put("login.lastLoginMillis", new HashSet<>(Collections.singleton(String.valueOf(System.currentTimeMillis()))));
            });
        }
    }
}
