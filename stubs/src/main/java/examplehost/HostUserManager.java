// Example host: SAL's user manager over the host user store; the logged-in user is the one the
// authentication filter put on the request (HTTP basic) or in the session, or the principal seraph's
// authenticator keeps in the session.
package examplehost;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.seraph.auth.DefaultAuthenticator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import java.security.Principal;
import java.util.Optional;

public class HostUserManager implements UserManager {
    /** Session attribute that holds the name of the logged-in user. */
    public static final String SESSION_USER = "examplehost.user";
    /** Request attribute that holds the name of the user of this request. */
    public static final String REQUEST_USER = "examplehost.requestUser";

    private final HostUserStore store;

    public HostUserManager(HostUserStore store) {
        this.store = store;
    }

    public static String remoteUserName(HttpServletRequest request) {
        Object name = request.getAttribute(REQUEST_USER);
        if (name == null) {
            HttpSession session = request.getSession(false);
            name = session == null ? null : session.getAttribute(SESSION_USER);
            if (name == null && session != null && session.getAttribute(DefaultAuthenticator.LOGGED_IN_KEY) instanceof Principal principal) {
                name = principal.getName();
            }
        }
        return name == null ? null : name.toString();
    }

    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        String name = remoteUserName(request);
        return name == null ? null : profile(store.findUser(name).filter(u -> u.active));
    }

    @Override
    public UserProfile getUserProfile(String username) {
        return username == null ? null : profile(store.findUser(username));
    }

    private static UserProfile profile(Optional<HostUserStore.StoredUser> user) {
        return user.map(u -> new UserProfile() {
            @Override
            public UserKey getUserKey() {
                return new UserKey(u.key);
            }

            @Override
            public String getUsername() {
                return u.name;
            }

            @Override
            public String getFullName() {
                return u.displayName;
            }

            @Override
            public String getEmail() {
                return u.email;
            }
        }).orElse(null);
    }

    private boolean inGroup(UserKey userKey, String group) {
        return userKey != null && store.findUserByKey(userKey.getStringValue()).map(u -> store.isUserInGroup(u.name, group)).orElse(false);
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        return inGroup(userKey, HostUserStore.ADMIN_GROUP) || isSystemAdmin(userKey);
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        return inGroup(userKey, HostUserStore.SYSADMIN_GROUP);
    }

    @Override
    public boolean isUserInGroup(UserKey userKey, String group) {
        return inGroup(userKey, group);
    }
}
