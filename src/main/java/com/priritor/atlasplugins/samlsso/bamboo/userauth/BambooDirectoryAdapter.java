/*
 * Bamboo-specific directory adapter on top of AbstractDirectoryAdapter, which receives the remote
 * adapter, transaction template, directory manager and Crowd directory service. The adapter
 * answers group lookups with BambooUserManager and lists directories through DirectoryManager.
 * getGroupNames always returns an empty list.
 */
package com.priritor.atlasplugins.samlsso.bamboo.userauth;

import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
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

@BambooComponent
@SuppressWarnings("unused")
public class BambooDirectoryAdapter extends AbstractDirectoryAdapter {

	private final BambooUserManager bambooUserManager;
	/**
	 * The same DirectoryManager is passed to the superclass; it is kept here for
	 * getAllDirectories.
	 */
	private final DirectoryManager directoryManager;

	@Autowired
	public BambooDirectoryAdapter(RemoteDirectoryAdapter remoteDirectoryAdapter, @BambooImport TransactionTemplate transactionTemplate, @BambooImport DirectoryManager directoryManager, @BambooImport CrowdDirectoryService crowdDirectoryService, @BambooImport BambooUserManager bambooUserManager) {
		super(remoteDirectoryAdapter, transactionTemplate, directoryManager, crowdDirectoryService);
		this.bambooUserManager = bambooUserManager;
		this.directoryManager = directoryManager;
	}

	@Nonnull
	@Override
	public List<String> getGroupNames() {
		return Collections.emptyList();
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean groupExists(String groupName) {
		// A group exists only if BambooUserManager returns a non-null group for the name.
		return bambooUserManager.getGroup(groupName) != null;
	}

	@Override
	public List<Directory> getAllDirectories() {
		return directoryManager.findAllDirectories();
	}
}
