package de.priritor.atlasuser.api.exception;

import de.priritor.atlasuser.api.user.AtlasUser;

/**
 * The new name of a renamed user is taken in a directory that comes after the user's own directory.
 */
public class UserPresentInALowerDirectoryException extends AtlasUserValidationFailedException {

    public UserPresentInALowerDirectoryException(AtlasUser atlasUser, String directoryId, String directoryName) {
        // The field is "directory", and the value is the id of the directory where the name is
        // taken, not the user's own.
        super(atlasUser.getReference(), "directory", directoryId,
                "A user with the same name exists in the lower directory " + directoryName + " (" + directoryId + ")");
    }
}
