/*
 * Holds one user's sync context and routes user reads and writes through an AtlasUserAdapter.
 * Before each create, update or createOrUpdate, the configured override attributes are merged into
 * the user. Reads, username lookups and searches go to the adapter unchanged. Null optional inputs
 * to the constructor are turned into an empty data object and an empty override map, so callers
 * can use those getters without null checks.
 */
package de.priritor.usersync.builtin.groovyconnector;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class SyncSingleUserWrapper {
    @Nonnull private final String identifier;
    @Nonnull private final MapStructuredData additionalData;
    @Nonnull private final AtlasUserAdapter atlasUserAdapter;
    @Nonnull private final Map<String, Set<String>> attributesToOverride;
    /**
     * Stored and returned as given, and may be null; no write operation in this class reads it.
     */
    @Nullable private final String overridingPrimaryAttribute;
    /**
     * Given only to createOrUpdate; it may be null and is passed to the adapter as is.
     */
    @Nullable private final Set<String> knownAttributes;

    public SyncSingleUserWrapper(
            @Nonnull String identifier,
            @Nullable MapStructuredData additionalData,
            @Nullable Map<String, Set<String>> attributesToOverride,
            @Nullable String overridingPrimaryAttribute,
            @Nonnull AtlasUserAdapter atlasUserAdapter,
            @Nullable Set<String> knownAttributes) {
        this.identifier = identifier;
        // Replacing null with an empty object lets getAdditionalData keep its non-null contract.
        if (additionalData == null) {
            this.additionalData = StructuredData.create();
        } else {
            this.additionalData = additionalData;
        }
        // Replacing null with an empty map makes addAttributesToOverride skip the builder entirely
        // when no overrides were given.
        if (attributesToOverride == null) {
            this.attributesToOverride = Collections.emptyMap();
        } else {
            this.attributesToOverride = attributesToOverride;
        }
        this.overridingPrimaryAttribute = overridingPrimaryAttribute;
        this.atlasUserAdapter = atlasUserAdapter;
        this.knownAttributes = knownAttributes;
    }

    @Nonnull
    public String getIdentifier() {
        return identifier;
    }

    @Nonnull
    public MapStructuredData getAdditionalData() {
        return additionalData;
    }

    /**
     * When overrides exist, it copies the user into a builder, applies each attribute name and
     * value set with builder.with, and builds a new user, so the caller's object is left
     * unchanged. With no overrides the same instance is returned.
     */
    private AtlasUser addAttributesToOverride(AtlasUser atlasUser) {
        if (!attributesToOverride.isEmpty()) {
            AtlasUserBuilder builder = atlasUser.newBuilder();
            attributesToOverride.forEach(builder::with);
            return builder.build();
        } else {
            return atlasUser;
        }
    }

    @Nonnull
    public AtlasUserResult create(@Nonnull AtlasUser userToCreate) {
        return atlasUserAdapter.create(addAttributesToOverride(userToCreate));
    }

    @Nonnull
    public AtlasUserResult readFirstUniqueUser(@Nonnull AtlasUserReference userToFind) {
        // Lookups do not apply overrides, since the reference only identifies the user to read.
        return atlasUserAdapter.readFirstUniqueUser(userToFind);
    }

    @Nonnull
    public AtlasUserResult findByUsername(@Nonnull Object username, long directoryId) {
        // The username is converted with String.valueOf and matched against ATTR_NAME, so a
        // numeric 42 is looked up as "42".
        return atlasUserAdapter.readFirstUniqueUser(
                AtlasUserReference.create("ATTR_NAME", String.valueOf(username), directoryId));
    }

    @Nonnull
    public AtlasUserResult findByUsername(@Nonnull Object username) {
        // Uses -1 as the directory id when none is given.
        return findByUsername(username, -1);
    }

    @Nonnull
    public AtlasUserResult update(@Nonnull AtlasUser userToUpdate) {
        return atlasUserAdapter.update(addAttributesToOverride(userToUpdate));
    }

    @Nonnull
    public AtlasUserResult createOrUpdate(AtlasUser userToCreateOrUpdate, AtlasUserAdapter.CopyBehaviour copyBehaviour) {
        // Overrides are merged before the adapter decides whether to create or update, so they
        // apply on both paths; knownAttributes, which may be null, is passed through unchanged.
        return atlasUserAdapter.createOrUpdate(addAttributesToOverride(userToCreateOrUpdate), copyBehaviour, knownAttributes);
    }
    @Nonnull
    public AtlasUserResult createOrUpdate(AtlasUser userToCreateOrUpdate) {
        // Defaults to CopyBehaviour.NONE when the caller gives no copy behaviour.
        return createOrUpdate(userToCreateOrUpdate, AtlasUserAdapter.CopyBehaviour.NONE);
    }

    @Nonnull
    public UserSearchResult search(SearchFilter searchFilter, SortBy sortBy, CancelHandle cancelHandle) throws InvalidSearchFilterException, AtlasUserOperationFailedException, DirectoryNotFoundException {
        // Passed straight to the adapter, so its three checked exceptions reach the caller
        // unchanged.
        return atlasUserAdapter.search(searchFilter, sortBy, cancelHandle);
    }


    @Nonnull
    public AtlasUserAdapter getAtlasUserAdapter() {
        return atlasUserAdapter;
    }

    @Nonnull
    public Map<String, Set<String>> getAttributesToOverride() {
        return attributesToOverride;
    }

    @Nullable
    public String getOverridingPrimaryAttribute() {
        return overridingPrimaryAttribute;
    }
}
