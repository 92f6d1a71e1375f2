/*
 * Bitbucket implementation of the directory adapter, exported as a service under the
 * DirectoryAdapter interface. It hands the remote-directory, transaction and Crowd directory
 * collaborators to the base class, and it answers group queries itself.
 */
package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.userauth.AbstractDirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.DirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.RemoteDirectoryAdapter;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

@ExportAsService(DirectoryAdapter.class)
@BitbucketComponent
public class BitbucketDirectoryAdapter extends AbstractDirectoryAdapter {

	private final UserService userService;
	private final SecurityService securityService;

	@Autowired
	public BitbucketDirectoryAdapter(RemoteDirectoryAdapter remoteDirectoryAdapter,
			@BitbucketImport TransactionTemplate transactionTemplate,
			@BitbucketImport DirectoryManager directoryManager,
			@BitbucketImport CrowdDirectoryService crowdDirectoryService,
			@BitbucketImport UserService userService,
			@BitbucketImport SecurityService securityService) {
		super(remoteDirectoryAdapter, transactionTemplate, directoryManager, crowdDirectoryService);
		this.userService = userService;
		this.securityService = securityService;
	}

	@Nonnull
	@Override
	public List<String> getGroupNames() {
		// Always returns an empty list, even though groupExists below still checks real Bitbucket
		// groups by name.
		return Collections.emptyList();
	}

	@Override
	public boolean groupExists(String name) {
		// The group check runs under temporary SYS_ADMIN permission, so the result does not depend
		// on the current user's rights. Example: groupExists("developers") returns whatever
		// userService.existsGroup reports for that name.
		return securityService.withPermission(Permission.SYS_ADMIN, "Check if group exists")
				.call(() -> userService.existsGroup(name));
	}

}
