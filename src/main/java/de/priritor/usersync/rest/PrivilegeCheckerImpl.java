/*
 * Lets a REST request through only when its remote user is a system administrator, using the SAL
 * UserManager to resolve that user from the request.
 */
package de.priritor.usersync.rest;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

@Named("userSyncPrivilegeChecker")
@ExportAsService
public class PrivilegeCheckerImpl implements PrivilegeChecker {
    private final UserManager userManager;

    /**
     * Constructs new {@link PrivilegeCheckerImpl}.
     *
     * @param userManager {@link UserManager}
     */
    @Inject
    public PrivilegeCheckerImpl(@ComponentImport final UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public void checkPrivileges(final HttpServletRequest request) throws InsufficientUserPrivilegeException {
        UserProfile userProfile = userManager.getRemoteUser(request);
        // With no authenticated user, the exception message reads "no username available does not
        // have sufficient privileges". The admin check uses the user key, while the message names
        // the username.
        if (userProfile == null) {
            throw new InsufficientUserPrivilegeException("no username available");
        } else if (!userManager.isSystemAdmin(userProfile.getUserKey())) {
            throw new InsufficientUserPrivilegeException(userProfile.getUsername());
        }
    }
}
