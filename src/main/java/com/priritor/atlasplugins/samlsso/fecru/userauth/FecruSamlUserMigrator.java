/*
 * User migrator registered as a FecruComponent that hands the AtlasUserAdapter to
 * AbstractSamlUserMigrator and reports no user as a legacy SAML user.
 */
package com.priritor.atlasplugins.samlsso.fecru.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.priritor.atlasplugins.samlsso.userauth.AbstractSamlUserMigrator;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

@FecruComponent
public class FecruSamlUserMigrator extends AbstractSamlUserMigrator {

    @Autowired
    public FecruSamlUserMigrator(AtlasUserAdapter atlasUserAdapter) {
        super(atlasUserAdapter);
    }

    @Override
    public boolean isLegacySamlUser(@Nonnull String userid)  {
         // Constant false, whatever userid is passed.
         return false;
    }
}
