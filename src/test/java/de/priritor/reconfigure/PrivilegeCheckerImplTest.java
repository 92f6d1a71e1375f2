/*
 * Checks PrivilegeCheckerImpl, which finds the request's user through the host user manager and
 * tests that user against a privilege. The privileges cover sysadmin, admin, user, anonymous,
 * deny, group membership and user key. An application permission check applies when one is
 * supplied. WebSudo is started only when it is required and the request has no websudo session.
 * Each test instance builds its own store with root, an admin named anna and a plain user bob in
 * the developers group.
 */
package de.priritor.reconfigure;

import com.atlassian.sal.api.websudo.WebSudoManager;

import de.priritor.reconfigure.PrivilegeChecker.PrivilegeFactory;
import de.priritor.reconfigure.privilege.ApplicationPermissionChecker;

import examplehost.HostUserManager;
import examplehost.HostUserStore;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PrivilegeCheckerImplTest {

    /**
     * The store is built with root as its first user, and root passes the sysadmin check below.
     */
    private final HostUserStore store = new HostUserStore("root", "secret");
    private final HostUserManager userManager = new HostUserManager(store);
    /**
     * Returned by the fake canExecuteRequest, so tests can switch a websudo session on.
     */
    private boolean webSudoSession;
    /**
     * Set when the checker asks the fake manager to enforce websudo.
     */
    private boolean webSudoStarted;
    private final WebSudoManager webSudoManager = new WebSudoManager() {
        @Override
        public boolean canExecuteRequest(HttpServletRequest request) {
            return webSudoSession;
        }

        @Override
        public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
            webSudoStarted = true;
        }
    };

    /**
     * JUnit creates a new instance for each test method, so this setup and the two flags start
     * fresh in every test.
     */
    PrivilegeCheckerImplTest() {
        long directory = store.getDirectories().get(0).id;
        store.addUser(directory, "anna", "Anna", "anna@example.com", "pw");
        store.addUserToGroup(directory, "anna", HostUserStore.ADMIN_GROUP);
        store.addUser(directory, "bob", "Bob", "bob@example.com", "pw");
        store.addGroup(directory, "developers");
        store.addUserToGroup(directory, "bob", "developers");
    }

    private PrivilegeChecker checker(ApplicationPermissionChecker applicationPermissionChecker) {
        // Passing null gives an empty Optional, meaning no application permission check.
        return new PrivilegeCheckerImpl(userManager, webSudoManager, Optional.ofNullable(applicationPermissionChecker));
    }

    /** A request of the user (null: anonymous), as the host's authentication leaves it. */
    private static HttpServletRequest request(String userName) {
        // Only getAttribute with the host's request-user key returns the name. Every other call
        // returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(PrivilegeCheckerImplTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getAttribute")
                        && HostUserManager.REQUEST_USER.equals(args[0]) ? userName : null);
    }

    @Test
    void rolesGoFromSysadminDownToAnonymous() throws Exception {
        PrivilegeChecker checker = checker(null);
        PrivilegeFactory privileges = checker.getPrivilegeFactory();

        assertEquals("root", checker.checkPrivileges(request("root"), privileges.isSysadmin()).getUsername());
        assertDoesNotThrow(() -> checker.checkAdmin(request("root")));
        // anna passes the admin check through membership in the host's admin group.
        assertDoesNotThrow(() -> checker.checkAdmin(request("anna")));
        // Admin rights alone do not make anna a sysadmin.
        assertThrows(InsufficientUserPrivilegeException.class, () -> checker.checkSysAdmin(request("anna")));
        assertDoesNotThrow(() -> checker.checkUser(request("bob")));
        assertThrows(InsufficientUserPrivilegeException.class, () -> checker.checkAdmin(request("bob")));
        assertThrows(InsufficientUserPrivilegeException.class, () -> checker.checkUser(request(null)));
        // An anonymous request passes isAnonymous, and the result is null because there is no
        // user.
        assertNull(checker.checkPrivileges(request(null), privileges.isAnonymous()));
        assertThrows(InsufficientUserPrivilegeException.class,
                () -> checker.checkPrivileges(request("bob"), privileges.isAnonymous()));
        assertThrows(InsufficientUserPrivilegeException.class,
                () -> checker.checkPrivileges(request("root"), privileges.deny()));
    }

    @Test
    void aUserNeedsTheApplicationPermissionWhereTheHostHasOne() {
        // The permission check lets only bob through, so anna fails the plain user check despite
        // being an admin.
        PrivilegeChecker checker = checker(profile -> profile != null && profile.getUsername().equals("bob"));

        assertDoesNotThrow(() -> checker.checkUser(request("bob")));
        assertThrows(InsufficientUserPrivilegeException.class, () -> checker.checkUser(request("anna")));
    }

    @Test
    void groupAndUserKeyPrivileges() {
        PrivilegeFactory privileges = checker(null).getPrivilegeFactory();
        // Membership in any one of the listed groups is enough. bob passes through developers,
        // although testers does not exist.
        PrivilegeChecker.Privilege inGroup = privileges.isInGroup(List.of("testers", "developers"));
        PrivilegeChecker.Privilege hasKey = privileges.hasUserKey("bob");

        assertTrue(inGroup.test(userManager.getRemoteUser(request("bob"))));
        assertFalse(inGroup.test(userManager.getRemoteUser(request("anna"))));
        // A missing user profile fails both the group privilege and the user-key privilege.
        assertFalse(inGroup.test(null));
        assertTrue(hasKey.test(userManager.getRemoteUser(request("bob"))));
        assertFalse(hasKey.test(userManager.getRemoteUser(request("anna"))));
        assertFalse(hasKey.test(null));
    }

    @Test
    void webSudoIsStartedOnlyWhenRequiredAndMissing() throws Exception {
        PrivilegeChecker checker = checker(null);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> null);

        // When websudo is not required, nothing is started and nothing is thrown.
        checker.requireWebSudo(false, request("root"), response);
        assertFalse(webSudoStarted);
        // Without a response, the checker throws but cannot start websudo.
        assertThrows(WebSudoRequiredException.class, () -> checker.requireWebSudo(true, request("root"), null));
        assertFalse(webSudoStarted);
        // With a response, websudo is started and the request is still refused.
        assertThrows(WebSudoRequiredException.class, () -> checker.requireWebSudo(true, request("root"), response));
        assertTrue(webSudoStarted);
        webSudoSession = true;
        // Once a websudo session exists, the check passes even without a response.
        assertDoesNotThrow(() -> checker.requireWebSudo(true, request("root"), null));
    }
}
