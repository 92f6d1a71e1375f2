/*
 * Bitbucket version of the remote directory adapter, adding the first-login check. The constructor
 * passes the directory instance loader and Crowd service to AbstractRemoteDirectoryAdapter and
 * keeps Bitbucket's user admin and security services. isFirstLogin uses these two services to read
 * the user's details with SYS_ADMIN permission and to inspect the last-authentication timestamp.
 */
package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.DetailedUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.util.UncheckedOperation;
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
	public BitbucketRemoteDirectoryAdapter(@BitbucketImport DirectoryInstanceLoader directoryInstanceLoader, @BitbucketImport CrowdService crowdService,
			@BitbucketImport UserAdminService userService, @BitbucketImport SecurityService securityService) {
		super(directoryInstanceLoader, crowdService);
		this.userAdminService = userService;
		this.securityService = securityService;
	}

	/**
	 * The user must already exist in Bitbucket, and the method returns true only when no
	 * last-authentication timestamp is recorded.
	 */
	@Override
	protected boolean isFirstLogin(Principal principal) {
		// The lookup runs inside withPermission with SYS_ADMIN, so another user's details can be
		// read while this operation runs; the string is the reason given for the elevation.
		return securityService.withPermission(Permission.SYS_ADMIN, "Create new user").call(new UncheckedOperation<Boolean>() {
			@Override
			public Boolean perform() {
				DetailedUser user = userAdminService.getUserDetails(principal.getName());
				// Example: an unknown name yields a null user and so false, and a known user with
				// a recorded timestamp also yields false.
				return user != null && user.getLastAuthenticationTimestamp() == null;
			}
		});
	}

}
