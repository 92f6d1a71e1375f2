/*
 * Selects users whose ATLAS_USER_TIMESTAMP is strictly older than the sync start. A missing value
 * counts as 0, so such a user is cleaned up for any positive start time.
 */
package de.priritor.usersync.api.cleanup;

import de.priritor.atlasuser.api.user.AtlasUser;

import java.time.Instant;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimestampBasedCleanupDecider implements CleanupDecider {

  private static final Logger logger = LoggerFactory.getLogger(TimestampBasedCleanupDecider.class);

  @Override
  public boolean shouldCleanup(@Nonnull AtlasUser atlasUser, long syncStartedAtTimestamp) {
    long timestamp = Long.parseLong(atlasUser.get("ATLAS_USER_TIMESTAMP").orElse("0"));
    // Equal values are kept: with a start of 1000, a timestamp of 1000 returns false and 999
    // returns true.
    if(timestamp < syncStartedAtTimestamp){
      // The guard avoids building Instant objects when debug logging is off.
      if(logger.isDebugEnabled()) {
        logger.debug("AtlasUser {} has timestamp {} older than {}.", atlasUser.getReference(), Instant.ofEpochMilli(timestamp), Instant.ofEpochMilli(syncStartedAtTimestamp));
      }
      return true;
    } else {
      if(logger.isDebugEnabled()) {
        logger.debug("AtlasUser {} has timestamp {} newer than {}.", atlasUser.getReference(), Instant.ofEpochMilli(timestamp), Instant.ofEpochMilli(syncStartedAtTimestamp));
      }
      return false;
    }
  }
}
