package de.priritor.atlasuser.api.group;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.UserSearchResult;

import javax.annotation.Nonnull;

/**
 * Reads and writes the groups of the host's directories and their members, users and nested groups.
 * Writes return a result instead of throwing.
 */
public interface AtlasGroupAdapter {

    /**
     * Failures come back inside the result, not as exceptions, so callers must check it.
     */
    @Nonnull
    AtlasGroupResult create(@Nonnull AtlasGroup atlasGroup);

    /**
     * Like the writes, this returns a result, so check it before using the group.
     */
    @Nonnull
    AtlasGroupResult read(@Nonnull AtlasGroupReference reference);

    @Nonnull
    AtlasGroupResult delete(@Nonnull AtlasGroupReference reference);

    /**
     * The groups of the directory in name order, from startIndex, at most count (all if count is not
     * positive).
     */
    @Nonnull
    GroupSearchResult search(int startIndex, int count, long directoryId) throws AtlasUserOperationFailedException;

    /**
     * The users that are direct members of the group.
     */
    @Nonnull
    UserSearchResult getDirectMemberships(@Nonnull AtlasGroupReference reference)
            throws AtlasUserOperationFailedException, DirectoryNotFoundException, InvalidSearchFilterException;

    /**
     * The groups that are direct members of the group.
     */
    @Nonnull
    GroupSearchResult getSubGroupsOf(@Nonnull AtlasGroupReference reference);

    /**
     * A failed membership change is reported in the result, as with the other writes.
     */
    @Nonnull
    AtlasGroupResult addUserToGroup(@Nonnull AtlasUserReference user, @Nonnull AtlasGroupReference group);

    @Nonnull
    AtlasGroupResult removeUserFromGroup(@Nonnull AtlasUserReference user, @Nonnull AtlasGroupReference group);

    /**
     * The child comes first and the parent second. Swapping them nests the groups the other way
     * round.
     */
    @Nonnull
    AtlasGroupResult addGroupToGroup(@Nonnull AtlasGroupReference child, @Nonnull AtlasGroupReference parent);

    /**
     * Same argument order as addGroupToGroup: the child first, then the parent.
     */
    @Nonnull
    AtlasGroupResult removeGroupFromGroup(@Nonnull AtlasGroupReference child, @Nonnull AtlasGroupReference parent);
}
