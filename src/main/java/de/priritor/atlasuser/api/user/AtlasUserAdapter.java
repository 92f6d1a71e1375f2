package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.impl.AttributeIndex;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads and writes the host's users. Every write returns a result instead of throwing; a simulated
 * write returns the same result without touching the host.
 * <p>
 * {@code knownAttributes} are the custom attributes the caller manages: results show those besides
 * the core attributes (null: all attributes of the user). {@code timestamp} is stamped on the
 * written user as ATLAS_USER_TIMESTAMP (ATLAS_USER_SIMULATE_TIMESTAMP when simulated), which tells a
 * later cleanup that the user was seen in that run.
 */
public interface AtlasUserAdapter {

    /**
     * What create-or-update does when the user is not in the target directory but in another one.
     */
    enum CopyBehaviour {
        /** Create a new user in the target directory; the other one stays as it is. */
        NONE,
        /** Create the user in the target directory from the other one's attributes, overlaid by the input. */
        COPY,
        /** As COPY, then delete the user in the other directory. */
        MOVE
    }

    @Nonnull
    AtlasUserResult readFirstUniqueUser(@Nonnull AtlasUserReference reference);

    /**
     * knownAttributes only narrows the custom attributes shown. The core attributes always appear
     * in the result.
     */
    @Nonnull
    AtlasUserResult readFirstUniqueUser(@Nonnull AtlasUserReference reference, @Nullable Collection<String> knownAttributes);

    /**
     * As above; if the index was built for the reference's attribute and directory, the user is
     * found through it.
     */
    @Nonnull
    AtlasUserResult readFirstUniqueUser(@Nonnull AtlasUserReference reference, @Nullable AttributeIndex attributeIndex,
            @Nullable Collection<String> knownAttributes);

    /**
     * Failures come back as a result, not as an exception.
     */
    @Nonnull
    AtlasUserResult create(@Nonnull AtlasUser atlasUser);

    @Nonnull
    AtlasUserResult update(@Nonnull AtlasUser atlasUser);

    @Nonnull
    AtlasUserResult update(@Nonnull AtlasUser atlasUser, @Nullable Collection<String> knownAttributes);

    /**
     * timestamp is written as ATLAS_USER_TIMESTAMP, so a later cleanup can tell this run saw the
     * user.
     */
    @Nonnull
    AtlasUserResult update(@Nonnull AtlasUser atlasUser, long timestamp, @Nullable Collection<String> knownAttributes);

    /**
     * With simulate true nothing is written. The result still shows what would change and carries
     * ATLAS_USER_SIMULATE_TIMESTAMP.
     */
    @Nonnull
    AtlasUserResult update(@Nonnull AtlasUser atlasUser, @Nullable Collection<String> knownAttributes, boolean simulate);

    @Nonnull
    AtlasUserResult update(@Nonnull AtlasUser atlasUser, long timestamp, @Nullable Collection<String> knownAttributes,
            boolean simulate);

    /**
     * Updates the user if the target directory holds it. Otherwise copyBehaviour decides whether a
     * user in another directory is ignored, copied, or copied and then deleted.
     */
    @Nonnull
    AtlasUserResult createOrUpdate(@Nonnull AtlasUser atlasUser, @Nonnull CopyBehaviour copyBehaviour);

    @Nonnull
    AtlasUserResult createOrUpdate(@Nonnull AtlasUser atlasUser, @Nonnull CopyBehaviour copyBehaviour,
            @Nullable Collection<String> knownAttributes);

    /**
     * The existing user is looked up through the index only if the index covers the reference's
     * attribute and directory. Users that a sync creates or renames are meant to be entered in it
     * as the sync goes.
     */
    @Nonnull
    AtlasUserResult createOrUpdate(@Nonnull AtlasUser atlasUser, @Nonnull CopyBehaviour copyBehaviour, long timestamp,
            @Nullable AttributeIndex attributeIndex);

    @Nonnull
    AtlasUserResult createOrUpdate(@Nonnull AtlasUser atlasUser, @Nonnull CopyBehaviour copyBehaviour, long timestamp,
            @Nullable AttributeIndex attributeIndex, @Nullable Collection<String> knownAttributes);

    /**
     * A user the reference does not find gives a NOT_FOUND result.
     */
    @Nonnull
    AtlasUserResult delete(@Nonnull AtlasUserReference reference);

    /**
     * With simulate true the user stays in the host. The result shows the deletion that would
     * happen.
     */
    @Nonnull
    AtlasUserResult delete(@Nonnull AtlasUserReference reference, boolean simulate);

    /**
     * Unlike the writes, a search throws: for a filter the host cannot run, for a missing
     * directory, or when the host fails. The result holds names only, and users are read later.
     */
    @Nonnull
    UserSearchResult search(@Nonnull SearchFilter searchFilter, @Nonnull SortBy sortBy, @Nonnull CancelHandle cancelHandle)
            throws InvalidSearchFilterException, AtlasUserOperationFailedException, DirectoryNotFoundException;

    /**
     * Calls the function for each user of the directory, in name order, until the status object is
     * cancelled.
     */
    void applyToAll(long directoryId, @Nonnull AtlasUserFunction function, @Nonnull AtlasUserStatusObject statusObject)
            throws DirectoryNotFoundException, AtlasUserOperationFailedException;

    /**
     * As above, the users read with the given known attributes (null: all).
     */
    void applyToAll(long directoryId, @Nonnull AtlasUserFunction function, @Nonnull AtlasUserStatusObject statusObject,
            @Nullable Collection<String> knownAttributes) throws DirectoryNotFoundException, AtlasUserOperationFailedException;

    /**
     * Reads every user of the directory once and indexes them by the attribute, so that a sync can
     * find each user without a search of the host.
     */
    @Nonnull
    AttributeIndex buildIndex(long directoryId, @Nonnull String attributeName, @Nonnull AtlasUserStatusObject statusObject)
            throws AtlasUserOperationFailedException, AttributeNotSearchableException, AttributeNotUniqueException;
}
