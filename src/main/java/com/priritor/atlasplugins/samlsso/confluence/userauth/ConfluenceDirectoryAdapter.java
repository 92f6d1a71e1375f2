/*
 * Confluence directory adapter, exported as the DirectoryAdapter service, that passes the
 * remote-directory adapter, transaction template, directory manager and Crowd directory service to
 * AbstractDirectoryAdapter. It answers group questions itself: it checks whether a group exists
 * through Confluence's UserAccessor and lists no groups.
 */
package com.priritor.atlasplugins.samlsso.confluence.userauth;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.userauth.AbstractDirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.DirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.RemoteDirectoryAdapter;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
@ExportAsService(DirectoryAdapter.class)
public class ConfluenceDirectoryAdapter extends AbstractDirectoryAdapter {	
	private final UserAccessor userAccessor;
	
	@Autowired
	public ConfluenceDirectoryAdapter(
			RemoteDirectoryAdapter remoteDirectoryAdapter,
			@ConfluenceImport TransactionTemplate transactionTemplate,
			@ConfluenceImport DirectoryManager directoryManager,
			@ConfluenceImport CrowdDirectoryService crowdDirectoryService,
			@ConfluenceImport UserAccessor userAccessor) {
		super(remoteDirectoryAdapter, transactionTemplate, directoryManager, crowdDirectoryService);
		this.userAccessor = userAccessor;
	}	

	@Nonnull
	@Override
	public List<String> getGroupNames() {
		// Always returns an empty immutable list, so callers that enumerate groups get no entries
		// even when groups exist; groupExists is the group check backed by data.
		return Collections.emptyList();
	}

	@Override
	public boolean groupExists(String name) {
		// The group exists when UserAccessor returns a non-null group for the name as given; any
		// handling of case is up to UserAccessor.
		return userAccessor.getGroup(name) != null;
	}
}
