/*
 * Gives AbstractDirectoryAdapter the code review tool's services and answers the group questions
 * itself. Listing group names yields nothing, while the existence of a single group is looked up
 * in the CrowdService.
 */
package com.priritor.atlasplugins.samlsso.fecru.userauth;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.FecruImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.userauth.AbstractDirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.DirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.RemoteDirectoryAdapter;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Users, groups and directories of the code review tool.
 */
@FecruComponent
@ExportAsService(DirectoryAdapter.class)
public class FecruDirectoryAdapter extends AbstractDirectoryAdapter {

    /**
     * Used only for group lookups; the other injected services go to the base class.
     */
    private final CrowdService crowdService;

    @Autowired
    public FecruDirectoryAdapter(RemoteDirectoryAdapter remoteDirectoryAdapter, @FecruImport TransactionTemplate transactionTemplate,
            @FecruImport DirectoryManager directoryManager, @FecruImport CrowdDirectoryService crowdDirectoryService,
            @FecruImport CrowdService crowdService) {
        super(remoteDirectoryAdapter, transactionTemplate, directoryManager, crowdDirectoryService);
        this.crowdService = crowdService;
    }

    @Nonnull
    @Override
    public List<String> getGroupNames() {
        // Always returns an empty, immutable list, so callers that iterate over group names see
        // none even when groupExists is true for a name.
        return Collections.emptyList();
    }

    @Override
    public boolean groupExists(String groupName) {
        // True exactly when CrowdService returns a group for the given name.
        return crowdService.getGroup(groupName) != null;
    }
}
