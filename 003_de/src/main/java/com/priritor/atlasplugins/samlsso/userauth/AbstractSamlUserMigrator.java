/*
 * Reads and sets a marker attribute on a user found by username through the user adapter.
 * isCrowdSamlUser is true only when the first unique matching user exists and its CREATED_BY_SAML
 * attribute is exactly "true"; a missing user or a missing attribute gives false.
 * migrateToCrowdAttribute builds a user keyed by the same kind of reference with that attribute
 * set to "true", passes it to the adapter's update and returns the adapter's success flag.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.Optional;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSamlUserMigrator implements SamlUserMigrator {
    private final AtlasUserAdapter atlasUserAdapter;

    @Autowired
    public AbstractSamlUserMigrator(AtlasUserAdapter atlasUserAdapter) {
        this.atlasUserAdapter = atlasUserAdapter;
    }

    public boolean isCrowdSamlUser(@Nonnull String userid) {
        AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", userid, -1L);
        AtlasUserResult atlasUserResult = this.atlasUserAdapter.readFirstUniqueUser(reference);
        Optional<AtlasUser> resultingUser = atlasUserResult.getResultingUser();
        if (resultingUser.isPresent()) {
            AtlasUser user = resultingUser.get();
            Optional<String> attributeValue = user.get("CREATED_BY_SAML");
            if (attributeValue.isPresent()) {
                // The comparison is case-sensitive, so a stored "TRUE" yields false.
                return attributeValue.get().equals("true");
            }
        }

        return false;
    }

    public boolean migrateToCrowdAttribute(@Nonnull String userid) {
        AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", userid, -1L);
        // The attribute value is given as a one-element array.
        AtlasUser atlasUser = AtlasUser.builder().findBy(reference).with("CREATED_BY_SAML", new String[]{"true"}).build();
        AtlasUserResult update = this.atlasUserAdapter.update(atlasUser);
        return update.isSuccess();
    }
}
