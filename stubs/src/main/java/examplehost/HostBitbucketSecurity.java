// Example host: the git server's permissions (system administrators are the members of the system administrators
// group), escalated operations, user administration (the last login time in the user's attribute login.lastLoginMillis;
// no captchas) and remember-me cookies.
package examplehost;

import com.atlassian.bitbucket.auth.RememberMeService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.DetailedUser;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.util.UncheckedOperation;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HostBitbucketSecurity implements PermissionService, SecurityService, UserAdminService, RememberMeService {
    private static final SecureRandom random = new SecureRandom();

    private final HostUserStore store;

    public HostBitbucketSecurity(HostUserStore store) {
        this.store = store;
    }

    @Override
    public boolean hasGlobalPermission(ApplicationUser user, Permission permission) {
        // Only SYS_ADMIN is ever granted in this stub. In Bitbucket, SYS_ADMIN also carries the
        // lower global permissions such as ADMIN, which this stub refuses even to system
        // administrators.
        return user != null && permission == Permission.SYS_ADMIN && store.isUserInGroup(user.getName(), HostUserStore.SYSADMIN_GROUP);
    }

    @Override
    public EscalatedSecurityContext withPermission(Permission permission, String reason) {
        return new EscalatedSecurityContext() {
            @Override
            public <T> T call(UncheckedOperation<T> operation) {
                // The permission and reason are ignored in this stub, so the operation runs with
                // no added permission. Bitbucket grants the named permission for the duration of
                // the call.
                return operation.perform();
            }
        };
    }

    @Override
    public DetailedUser getUserDetails(String userName) {
        return store.findUser(userName).map(user -> (DetailedUser) () -> user.attributes.getOrDefault("login.lastLoginMillis", Collections.emptySet())
                .stream().findFirst().map(millis -> new Date(Long.parseLong(millis))).orElse(null)).orElse(null);
    }

    @Override
    public void clearCaptchaChallenge(String userName) {
        // the example host asks for no captchas
    }

    @Override
    public void createCookie(HttpServletRequest request, HttpServletResponse response) {
        byte[] token = new byte[32];
        random.nextBytes(token);
        Cookie cookie = new Cookie("_atl_bitbucket_remember_me", Base64.getUrlEncoder().withoutPadding().encodeToString(token));
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        cookie.setMaxAge(60 * 60 * 24 * 30);
        response.addCookie(cookie);
    }
}
