package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.priritor.atlasplugins.samlsso.userauth.AbstractSamlUserMigrator;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Issue tracker user migrator; there is no older marker here, users created by single sign-on are
 * told apart by the attribute alone.
 */
@JiraComponent
public class JiraSamlUserMigrator extends AbstractSamlUserMigrator {

    @Autowired
    public JiraSamlUserMigrator(AtlasUserAdapter atlasUserAdapter) {
        super(atlasUserAdapter);
    }

    @Override
    public boolean isLegacySamlUser(@Nonnull String userid) {
        // Every user id gives false with no lookup, so no user here is ever handled as a legacy
        // single sign-on user.
        return false;
    }
}
