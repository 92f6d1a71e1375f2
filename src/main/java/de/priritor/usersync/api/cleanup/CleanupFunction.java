/*
 * Runs cleanup per user as an AtlasUserFunction: the decider is asked with the configured minimal
 * timestamp as the sync start, and only users it selects are cleaned up through UserCleanup, using
 * the user's own stored timestamp. Each produced result, success or mapped failure, is added to
 * the status object and returned. Unselected users yield an empty Optional and leave the status
 * object untouched. An optional pause follows each cleanup that did not throw.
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
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanupFunction extends UserCleanup implements AtlasUserFunction {

    private static final Logger logger = LoggerFactory.getLogger(CleanupFunction.class);

    private final long minimalTimestamp;
    private final CleanupDecider cleanupDecider;
    private final int slowdownDelayInMs;

    public CleanupFunction(
            long minimalTimestamp,
            CleanupBehaviour behaviour,
            CleanupDecider cleanupDecider,
            AtlasUserAdapter atlasUserAdapter,
            Collection<String> knownAttributes,
            boolean removeAllGroupAssignmentsOnCleanup,
            List<String> groupsOrRegexNotBeRemoved,
            int slowdownDelayInMs) {
        super(behaviour, atlasUserAdapter, knownAttributes, removeAllGroupAssignmentsOnCleanup, groupsOrRegexNotBeRemoved);
        this.minimalTimestamp = minimalTimestamp;
        this.cleanupDecider = cleanupDecider;
        this.slowdownDelayInMs = slowdownDelayInMs;
    }

    /**
     * Without groups to keep and without slowdown.
     */
    public CleanupFunction(long minimalTimestamp, CleanupBehaviour behaviour, CleanupDecider cleanupDecider,
            AtlasUserAdapter atlasUserAdapter, Collection<String> knownAttributes, boolean removeAllGroupAssignmentsOnCleanup) {
        // No kept group patterns means that with group stripping on all groups are removed; a
        // delay of 0 turns the pause off.
        this(minimalTimestamp, behaviour, cleanupDecider, atlasUserAdapter, knownAttributes, removeAllGroupAssignmentsOnCleanup,
                Collections.emptyList(), 0);
    }

    @Override
    public Optional<AtlasUserResult> apply(
            AtlasUser atlasUser,
            AtlasUserStatusObject atlasUserStatusObject,
            boolean simulate) {
        AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(atlasUser.getReference())
                .initialUser(atlasUser);

        // Parsed outside the try, so a non-numeric ATLAS_USER_TIMESTAMP propagates as
        // NumberFormatException instead of becoming a result; a missing one gives 0.
        long timestamp = Long.parseLong(atlasUser.get("ATLAS_USER_TIMESTAMP").orElse("0"));

        AtlasUserResult resultToReturn;
        try {
            if (cleanupDecider.shouldCleanup(atlasUser, minimalTimestamp)) {
                resultToReturn = super.cleanupUser(atlasUser, resultBuilder, timestamp, simulate);
            }
            else {
                return Optional.empty();
            }
            // Reached only after a cleanup that did not throw; skipped users and failures return
            // without pausing.
            slowdown();
        } catch (Exception e) {
            // Decider errors and adapter exceptions become a failure result on the same builder,
            // so apply still returns normally and records it.
            resultToReturn = ExceptionToResultBuilderMapper.map(resultBuilder, e).build();
        }

        atlasUserStatusObject.add(resultToReturn);
        return Optional.ofNullable(resultToReturn);
    }



    private void slowdown() {
        if (slowdownDelayInMs > 0) {
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("Pausing for {}ms to reduce system load", slowdownDelayInMs);
                }
                Thread.sleep(slowdownDelayInMs);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for callers; the pause simply ends early and the
                // result is still returned.
                Thread.currentThread().interrupt();
            }
        }
    }

    public static class UnexpectedBehaviourException extends RuntimeException {
        public UnexpectedBehaviourException(CleanupBehaviour cleanupBehaviour) {
            super("Unexpected behaviour " + cleanupBehaviour.toString());
        }
    }
}
