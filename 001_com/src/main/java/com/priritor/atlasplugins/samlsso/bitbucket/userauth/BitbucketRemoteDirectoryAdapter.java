/*
 * Bitbucket variant of the remote directory adapter that decides whether a principal is logging in
 * for the first time. It reads the user's details through the admin user service under elevated
 * SYS_ADMIN permission, and treats an existing user with no last-authentication timestamp as a
 * first login.
 */
package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.DetailedUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.priritor.atlasplugins.samlsso.userauth.AbstractRemoteDirectoryAdapter;

import java.security.Principal;

import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class BitbucketRemoteDirectoryAdapter extends AbstractRemoteDirectoryAdapter {

	private final UserAdminService userAdminService;
	private final SecurityService securityService;

	@Autowired
	public BitbucketRemoteDirectoryAdapter(@BitbucketImport DirectoryInstanceLoader directoryInstanceLoader,
			@BitbucketImport CrowdService crowdService,
			@BitbucketImport UserAdminService userService,
			@BitbucketImport SecurityService securityService) {
		super(directoryInstanceLoader, crowdService);
		this.userAdminService = userService;
		this.securityService = securityService;
	}

	@Override
	protected boolean isFirstLogin(Principal principal) {
		// This returns true only when the user exists and has not authenticated before.
		// SYS_ADMIN is needed to read user details.
		return securityService.withPermission(Permission.SYS_ADMIN, "Create new user")
				.call(() -> {
					// The lookup runs inside the elevated call, so it uses SYS_ADMIN rights rather
					// than the current user's. Example: a null user gives false, a user with a
					// timestamp gives false, and an existing user with a null timestamp gives
					// true.
					DetailedUser user = userAdminService.getUserDetails(principal.getName());
					return user != null && user.getLastAuthenticationTimestamp() == null;
				});

	}
}
