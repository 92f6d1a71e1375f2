/*
 * Runs per user: it asks the CleanupDecider whether the user should be cleaned up against the
 * fixed minimal timestamp, and if so hands it to the inherited cleanupUser together with the
 * user's own timestamp. Each result produced, including one built from a caught exception, is
 * recorded in the status object. A user that is skipped yields an empty Optional and is not
 * recorded.
 */
package de.priritor.usersync.api.cleanup;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserFunction;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.ExceptionToResultBuilderMapper;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.util.Collection;
import java.util.Optional;

public class CleanupFunction extends UserCleanup implements AtlasUserFunction {

  private final long minimalTimestamp;
  private final CleanupDecider cleanupDecider;

  public CleanupFunction(long minimalTimestamp, CleanupBehaviour behaviour, CleanupDecider cleanupDecider, AtlasUserAdapter atlasUserAdapter, Collection<String> knownAttributes, boolean removeAllGroupAssignmentsOnCleanup) {
    super(behaviour, atlasUserAdapter, knownAttributes, removeAllGroupAssignmentsOnCleanup);
    this.minimalTimestamp = minimalTimestamp;
    this.cleanupDecider = cleanupDecider;
  }

  @Override
  public Optional<AtlasUserResult> apply(AtlasUser atlasUser, AtlasUserStatusObject atlasUserStatusObject) {
    AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(atlasUser.getReference()).initialUser(atlasUser);
    // A user without ATLAS_USER_TIMESTAMP counts as timestamp 0; this is the value the DISABLE
    // update receives.
    long timestamp = Long.parseLong(atlasUser.get("ATLAS_USER_TIMESTAMP").orElse("0"));

    AtlasUserResult resultToReturn;
    try {
      if (cleanupDecider.shouldCleanup(atlasUser, minimalTimestamp)) {
        resultToReturn = super.cleanupUser(atlasUser, resultBuilder, timestamp);
      } else {
        // Returning here bypasses the status object, so only processed users appear in it.
        return Optional.empty();
      }
    } catch (Exception e) {
      // Decider failures and an unexpected behaviour both end up here and become an error result
      // instead of stopping the run.
      resultToReturn = ExceptionToResultBuilderMapper.map(resultBuilder, e).build();
    }

    atlasUserStatusObject.add(resultToReturn);
    return Optional.ofNullable(resultToReturn);
  }


  public static class UnexpectedBehaviourException extends RuntimeException {

    public UnexpectedBehaviourException(CleanupBehaviour cleanupBehaviour) {
      super("Unexpected behaviour " + cleanupBehaviour.toString());
    }

  }
}
