/*
 * Answers AbstractRemoteDirectoryAdapter's question of whether a principal is logging in for the
 * first time on the CI server. It finds the user through CrowdService, then reads the user's
 * attributes through DirectoryManager from the directory that holds the user. A missing
 * lastAuthenticated attribute counts as a first login. Each failure path answers false, so any
 * doubt counts as not a first login.
 */
package com.priritor.atlasplugins.samlsso.bamboo.userauth;

import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.priritor.atlasplugins.samlsso.userauth.AbstractRemoteDirectoryAdapter;

import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Remote directories of the CI server; a user logs in for the first time while the user has no
 * lastAuthenticated attribute, which the authenticator hook writes at each login.
 */
@BambooComponent
public class BambooRemoteDirectoryAdapter extends AbstractRemoteDirectoryAdapter {

    private static final Logger logger = LoggerFactory.getLogger(BambooRemoteDirectoryAdapter.class);

    private final CrowdService crowdService;
    private final DirectoryManager directoryManager;

    @Autowired
    public BambooRemoteDirectoryAdapter(@BambooImport DirectoryInstanceLoader directoryInstanceLoader, @BambooImport CrowdService crowdService,
            @BambooImport DirectoryManager directoryManager) {
        // CrowdService goes to the superclass and is also kept here, because isFirstLogin needs it
        // for the user lookup.
        super(directoryInstanceLoader, crowdService);
        this.crowdService = crowdService;
        this.directoryManager = directoryManager;
    }

    @Override
    protected boolean isFirstLogin(Principal principal) {
        // A null principal and an unknown user both give false rather than an exception.
        if (principal == null) {
            return false;
        }
        User user = crowdService.getUser(principal.getName());
        if (user == null) {
            return false;
        }
        try {
            // The directory id and name come from the user found above, so the attributes are read
            // from that user's own directory. For example, a user whose lastAuthenticated is set
            // gets false.
            return directoryManager.findUserWithAttributesByName(user.getDirectoryId(), user.getName()).getValue("lastAuthenticated") == null;
        } catch (Exception e) {
            logger.warn("Reading the attributes of {} failed", user.getName(), e);
            return false;
        }
    }
}
