/*
 * Strategy that decides, per user, whether cleanup applies, given the sync start timestamp.
 */
package de.priritor.usersync.api.cleanup;

import de.priritor.atlasuser.api.user.AtlasUser;

import javax.annotation.Nonnull;

public interface CleanupDecider {

  boolean shouldCleanup(@Nonnull AtlasUser atlasUser, long syncStartedAtTimestamp) throws CleanupDecisionException;
}
