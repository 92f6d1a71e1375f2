/*
 * Reads and sets the CREATED_BY_SAML user attribute through the AtlasUserAdapter, to tell whether
 * a user is marked as created by SAML and to mark an existing user that way. Both methods address
 * the user through the same reference built from the user id, so a user marked by one method is
 * recognised by the other.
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

	@Override
	public boolean isCrowdSamlUser(@Nonnull String userid) {
		
		// Create AtlasUserReference (wrapper for AtlasUser Attribute)
		final AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", userid, -1L);
		
		// find first and unique user with given reference
		final AtlasUserResult atlasUserResult = atlasUserAdapter.readFirstUniqueUser(reference);
		
		// evaluate via UserOptional
		final Optional<AtlasUser> resultingUser = atlasUserResult.getResultingUser();
		
		// Returns true only when the lookup yields a user whose CREATED_BY_SAML value equals the
		// exact, case-sensitive string true. A missing user, a missing attribute or any other
		// value, such as TRUE, gives false.
		if (resultingUser.isPresent()) {
			Optional<String> attributeValue = resultingUser.get().get("CREATED_BY_SAML");
			if (attributeValue.isPresent()) {
				return attributeValue.get().equals("true");
			}
		}

		return false;
	}

	@Override
	public boolean migrateToCrowdAttribute(@Nonnull String userid) {
		
		// Create AtlasUserReference (wrapper for AtlasUser Attribute)
		final AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", userid, -1L);
		
		// create user of userreference
		final AtlasUser atlasUser = AtlasUser.builder()
			.findBy(reference)
			.with("CREATED_BY_SAML", new Object[]{"true"})
			.build();
		
		// evaluate migration
		final AtlasUserResult update = atlasUserAdapter.update(atlasUser);
		// The adapter's result decides success: any operation other than FAILED counts as a
		// successful migration.
		if (update.getOperation() != AtlasUserResult.Operation.FAILED) {
			return true;
		}
		
		
		return false;
	}

}
