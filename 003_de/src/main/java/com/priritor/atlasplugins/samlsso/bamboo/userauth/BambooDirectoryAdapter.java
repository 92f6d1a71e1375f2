package com.priritor.atlasplugins.samlsso.bamboo.userauth;

import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.userauth.AbstractDirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.RemoteDirectoryAdapter;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Bamboo directory adapter
 *
 */
@BambooComponent
public class BambooDirectoryAdapter extends AbstractDirectoryAdapter {

	/**
	 * Bamboo user manager
	 */
	private final BambooUserManager bambooUserManager;

	/**
	 * Bamboo directory constructor
	 *
	 * @param remoteDirectoryAdapter remote directory adapter
	 * @param transactionTemplate used to create a transaction when adding a
	 * user
	 * @param directoryManager used to retrieve information about the wrapped
	 * directory
	 * @param crowdDirectoryService used to retrieve information about the
	 * wrapped directory
	 * @param bambooUserManager Bamboo user manager
	 */
	@Autowired
	public BambooDirectoryAdapter(
			RemoteDirectoryAdapter remoteDirectoryAdapter,
			@BambooImport TransactionTemplate transactionTemplate,
			@BambooImport DirectoryManager directoryManager,
			@BambooImport CrowdDirectoryService crowdDirectoryService,
			@BambooImport BambooUserManager bambooUserManager) {
		// Group listing and group lookup are overridden below; everything else comes from the base
		// adapter.
		super(remoteDirectoryAdapter, transactionTemplate, directoryManager, crowdDirectoryService);
		this.bambooUserManager = bambooUserManager;
	}

	@Override
	@Nonnull
	public List<String> getGroupNames() {
		// Always empty here: Bamboo group names are not enumerated, and a name can only be checked
		// with groupExists.
		return Collections.emptyList();
	}

	@Override
	public boolean groupExists(final String groupName) {
		// A null result from Bamboo's user manager means the group does not exist.
		return this.bambooUserManager.getGroup(groupName) != null;
	}

}
