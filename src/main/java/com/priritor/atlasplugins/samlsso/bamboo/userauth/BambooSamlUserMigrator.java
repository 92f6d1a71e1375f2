package com.priritor.atlasplugins.samlsso.bamboo.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.priritor.atlasplugins.samlsso.userauth.AbstractSamlUserMigrator;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * CI server user migrator; there is no older marker here, users created by single sign-on are told
 * apart by the attribute alone.
 */
@BambooComponent
public class BambooSamlUserMigrator extends AbstractSamlUserMigrator {

    @Autowired
    public BambooSamlUserMigrator(AtlasUserAdapter atlasUserAdapter) {
        super(atlasUserAdapter);
    }

    @Override
    public boolean isLegacySamlUser(@Nonnull String userid) {
        // Always false: no user is treated as a legacy single sign-on user, so only the attribute
        // decides.
        return false;
    }
}
