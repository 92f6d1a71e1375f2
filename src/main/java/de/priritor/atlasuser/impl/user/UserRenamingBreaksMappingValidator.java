/*
 * Validates a user rename in two steps. It first runs the update checks inherited from
 * DefaultAtlasUserValidator. It then makes sure that no directory ordered after the user's own
 * directory already holds a user with the new name. Directory positions come from the injected
 * DirectoryAdapter, and the lookups go through Crowd's injected DirectoryManager. The first match
 * stops validation with UserPresentInALowerDirectoryException.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.User;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.exception.UserPresentInALowerDirectoryException;
import de.priritor.atlasuser.api.user.AtlasUser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserRenamingBreaksMappingValidator extends DefaultAtlasUserValidator {

    @Inject
    protected DirectoryAdapter directoryAdapter;

    @Inject
    protected DirectoryManager directoryManager;

    private static Logger logger = LoggerFactory.getLogger(UserRenamingBreaksMappingValidator.class);

    @Override
    public void validateForRenaming(AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        // The inherited update checks run first, so a user that fails them never reaches the
        // directory lookups.
        super.validateForUpdate(atlasUser);
        requireUserNotPresentInLowerDirectoryWithSameUsername(atlasUser);
    }

    private void requireUserNotPresentInLowerDirectoryWithSameUsername(@Nonnull AtlasUser userToUpdate) throws AtlasUserValidationFailedException {
        // The new name is ATTR_NEW_NAME, falling back to ATTR_NAME when that is absent. Both
        // lookups always run, because orElse evaluates its argument eagerly.
        String newName = userToUpdate.get("ATTR_NEW_NAME")
                .orElse(userToUpdate.get("ATTR_NAME")
                        .orElse(null));

        // When neither attribute is present there is no name to search for, so validation fails at
        // once.
        if (newName == null) {
            throw new AtlasUserValidationFailedException(userToUpdate.getReference(),
                    "newUsername",
                    null,
                    "newUsername not given");
        }

        long directoryId = userToUpdate.getReference().getDirectoryId();
        int positionOfDirectory = directoryAdapter.getPosition(directoryId);
        // The directories are copied into a new list so that removeIf only changes the copy and
        // leaves the adapter's collection as it was.
        List<AtlasUserDirectory> directories = new ArrayList<>(directoryAdapter.getDirectories());
        // only directories positioned after the user's own directory are checked
        directories.removeIf(getRemovePredicate(positionOfDirectory));
        for (AtlasUserDirectory curr:directories) {
            try {
                // A hit in any checked directory ends the loop with an exception. A miss arrives
                // as UserNotFoundException and is only traced, and the null check also covers a
                // lookup that returns null.
                User res = directoryManager.findUserByName(curr.getId(),
                        newName);
                if (res != null) {
                    throw new UserPresentInALowerDirectoryException(userToUpdate,
                            String.valueOf(curr.getId()),
                            curr.getName());
                }
            } catch (UserNotFoundException e) {
                logger.trace("User was not found in directory {} {}", curr.getId(), curr.getName());
            } catch (DirectoryNotFoundException e) {
                // The directory was listed but failed the lookup; the failure is reported with its
                // id and name concatenated as the value.
                throw new AtlasUserValidationFailedException(userToUpdate.getReference(),
                        "Directory",
                        curr.getId() + curr.getName(),
                        "Directory was not found while it was present a second ago");
            } catch (OperationFailedException e) {
                throw new AtlasUserValidationFailedException(userToUpdate.getReference(),
                        "OperationFailedException",
                        null,
                        "This exception happened when searching through the directory " +
                                curr.getId() +
                                " " +
                                curr.getName());
            }
        }
    }

    /**
     * Selects the directories to drop: those positioned at or before the user's own directory. For
     * example, with the user's directory at position 2 and directories at 1, 2, 3 and 4, only
     * those at 3 and 4 remain to be searched. Each directory's position is looked up again on
     * every test. It is protected so that subclasses can choose another set.
     */
    protected Predicate<AtlasUserDirectory> getRemovePredicate(int positionOfDirectory) {
        return dir -> directoryAdapter.getPosition(dir.getId()) <= positionOfDirectory;
    }
}
