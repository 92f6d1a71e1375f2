/*
 * Decides for one user whether cleanup applies, given the timestamp the sync started at.
 */
package de.priritor.usersync.api.cleanup;

import de.priritor.atlasuser.api.user.AtlasUser;

import jakarta.annotation.Nonnull;

public interface CleanupDecider {

    boolean shouldCleanup(@Nonnull AtlasUser atlasUser, long syncStartedAtTimestamp)
            throws CleanupDecisionException;
}
