/*
 * Bitbucket version of the directory adapter: the constructor hands the remote directory adapter,
 * transaction template, directory manager and Crowd directory service to AbstractDirectoryAdapter,
 * and keeps Bitbucket's user and security services for its own group lookups. Listing group names
 * gives an empty result, while the check for one named group asks Bitbucket's user service inside
 * a SYS_ADMIN permission scope.
 */
package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.UncheckedOperation;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.userauth.AbstractDirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.RemoteDirectoryAdapter;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class BitbucketDirectoryAdapter extends AbstractDirectoryAdapter {

	private final UserService userService;
	private final SecurityService securityService;

	@Autowired
	public BitbucketDirectoryAdapter(RemoteDirectoryAdapter remoteDirectoryAdapter, @BitbucketImport TransactionTemplate transactionTemplate,
			@BitbucketImport DirectoryManager directoryManager, @BitbucketImport CrowdDirectoryService crowdDirectoryService, @BitbucketImport UserService userService, @BitbucketImport SecurityService securityService) {
		super(remoteDirectoryAdapter, transactionTemplate, directoryManager, crowdDirectoryService);
		this.userService = userService;
		this.securityService = securityService;
	}

	@Nonnull
	@Override
	public List<String> getGroupNames() {
		// The list returned is immutable and always empty, so callers get no group names from this
		// adapter and cannot add to the result.
		return Collections.emptyList();
	}

	@Override
	public boolean groupExists(String name) {
		// The lookup runs inside securityService.withPermission with SYS_ADMIN, so it is allowed
		// for the length of this call whatever the current user may do; the string is the reason
		// given for that elevation, and the operation's result is cast back to Boolean and
		// unboxed.
		return (Boolean) securityService.withPermission(Permission.SYS_ADMIN, "Check if group exists").call((UncheckedOperation) () -> userService.existsGroup(name));
	}

}
