/*
 * Cleans up a user when the later of its real and simulated timestamps lies strictly before the
 * sync start. Both attributes default to 0 when absent, so a user with neither is cleaned up
 * whenever the start is positive, and a user stamped exactly at the start is kept.
 */
package de.priritor.usersync.api.cleanup;

import de.priritor.atlasuser.api.user.AtlasUser;

import jakarta.annotation.Nonnull;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimestampBasedCleanupDecider implements CleanupDecider {

    private static final Logger logger = LoggerFactory.getLogger(TimestampBasedCleanupDecider.class);

    @Override
    public boolean shouldCleanup(@Nonnull AtlasUser atlasUser, long syncStartedAtTimestamp) {
        long realTimestamp = Long.parseLong(atlasUser.get("ATLAS_USER_TIMESTAMP").orElse("0"));
        long simulateTimestamp = Long.parseLong(atlasUser.get("ATLAS_USER_SIMULATE_TIMESTAMP").orElse("0"));

        long timestamp = Math.max(simulateTimestamp, realTimestamp);

        // Example: timestamp 5000 and start 6000 return true; a non-numeric attribute throws
        // NumberFormatException before this point.
        if (timestamp < syncStartedAtTimestamp) {
            if (logger.isDebugEnabled()) {
                logger.debug("AtlasUser {} has timestamp {} older than {}.",
                        atlasUser.getReference(),
                        Instant.ofEpochMilli(timestamp),
                        Instant.ofEpochMilli(syncStartedAtTimestamp));
            }
            return true;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("AtlasUser {} has timestamp {} newer than {}.",
                    atlasUser.getReference(),
                    Instant.ofEpochMilli(timestamp),
                    Instant.ofEpochMilli(syncStartedAtTimestamp));
        }
        return false;
    }
}
