/*
 * Bitbucket variant of the SAML user migrator that identifies legacy SAML users by group
 * membership. isLegacySamlUser reports whether the given user id belongs to the
 * createdBySAMLSingleSignOn group. The check runs under elevated SYS_ADMIN permission, so the
 * answer does not depend on the calling user's rights.
 */
package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.priritor.atlasplugins.samlsso.userauth.AbstractSamlUserMigrator;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class BitbucketSamlUserMigrator extends AbstractSamlUserMigrator {

	private final SecurityService securityService;

	private final UserService userService;

	@Autowired
	public BitbucketSamlUserMigrator(AtlasUserAdapter atlasUserAdapter,
			@BitbucketImport SecurityService securityService,
			@BitbucketImport UserService userService) {
		super(atlasUserAdapter);
		this.securityService = securityService;
		this.userService = userService;
	}

	@Override
	public boolean isLegacySamlUser(@Nonnull final String userid) {
		// Membership in this fixed group is the sole criterion; a user outside it is never
		// reported as legacy.
		String SAMLSSOGROUPNAME = "createdBySAMLSingleSignOn";
		return securityService.withPermission(Permission.SYS_ADMIN, "check user group")
				.call(() -> userService.isUserInGroup(userid, SAMLSSOGROUPNAME));
	}

}
