package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Checks a user before it is written: the fields the host keeps once (name, new name, e-mail, full
 * name) have at most one value and a name is not blank, and the active flag is true or false.
 */
public class DefaultAtlasUserValidator {

    /**
     * The host keeps one value for each of these keys, so a set of two or more cannot be stored.
     */
    private static final String[] SINGLE_VALUED = {
            AtlasUserKeys.ATTR_NAME, AtlasUserKeys.ATTR_NEW_NAME, AtlasUserKeys.ATTR_EMAIL, AtlasUserKeys.ATTR_FULLNAME};

    public void validateForUpdate(@Nonnull AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        for (String key : SINGLE_VALUED) {
            Set<String> values = atlasUser.getAttributeValues(key);
            // Zero or one value passes. With more, all values go into the error joined by commas,
            // e.g. "a,b".
            if (values.size() > 1) {
                throw new AtlasUserValidationFailedException(atlasUser.getReference(), key, String.join(",", values),
                        key + " must not have more than one value");
            }
        }
        for (String key : new String[] {AtlasUserKeys.ATTR_NAME, AtlasUserKeys.ATTR_NEW_NAME}) {
            // Only a key that is present is checked, so leaving the name out passes here. A
            // present name with no values, or one that trims to nothing such as "  ", fails.
            if (atlasUser.getAttributeKeys().contains(key) && atlasUser.get(key).map(String::trim).orElse("").isEmpty()) {
                throw new AtlasUserValidationFailedException(atlasUser.getReference(), key, null, key + " must not be empty");
            }
        }
        // A missing active flag counts as true, the same default isActive uses. Case is ignored,
        // so "TRUE" passes.
        String active = atlasUser.get(AtlasUserKeys.ATTR_ACTIVE).orElse("true");
        if (!"true".equalsIgnoreCase(active) && !"false".equalsIgnoreCase(active)) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), AtlasUserKeys.ATTR_ACTIVE, active,
                    "ATTR_ACTIVE must be true or false");
        }
    }

    /**
     * As {@link #validateForUpdate}; the user must name its new name (ATTR_NEW_NAME or ATTR_NAME).
     */
    public void validateForRenaming(@Nonnull AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        validateForUpdate(atlasUser);
        // This runs after validateForUpdate, so a name found here is already single and non-blank.
        // Either key alone is enough for renaming.
        if (!atlasUser.get(AtlasUserKeys.ATTR_NEW_NAME).isPresent() && !atlasUser.get(AtlasUserKeys.ATTR_NAME).isPresent()) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), "newUsername", null, "newUsername not given");
        }
    }
}
