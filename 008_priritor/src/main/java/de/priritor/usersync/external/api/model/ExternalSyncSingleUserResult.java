/*
 * Describes the outcome of syncing one user from an external source: a required status from the
 * nested enum and an optional resulting user.
 */
package de.priritor.usersync.external.api.model;

import de.priritor.atlasuser.api.user.AtlasUserResult;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

public interface ExternalSyncSingleUserResult {
    @Nonnull
    Status getStatus();

    @Nullable
    AtlasUserResult getAtlasUserResult();

    enum Status {
        FOUND,
        NOT_FOUND,
        NOT_UNIQUE,
        FILTERED,
        FAILED,
        PREFILTERED,
        OTHER
    }
}
