/*
 * Decides for one user whether its stored timestamp is older than a fixed cutoff and, if so,
 * deletes it, deactivates it or leaves it alone according to the configured behaviour. Users at or
 * after the cutoff give an empty Optional, which means no action was taken. Any exception raised
 * while acting is turned into a result through ExceptionToResultBuilderMapper instead of being
 * thrown.
 */
package de.priritor.usersync.api;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserFunction;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.ExceptionToResultBuilderMapper;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanupUsersWithOlderTimestampFunction implements AtlasUserFunction {

    private static final Logger logger = LoggerFactory.getLogger(CleanupUsersWithOlderTimestampFunction.class);
    /**
     * Cutoff in epoch milliseconds, as the log lines read it. Users whose timestamp is strictly
     * below it are acted on.
     */
    private final long minimalTimestamp;
    private final CleanupBehaviour behaviour;
    private final AtlasUserAdapter atlasUserAdapter;

    public enum CleanupBehaviour {
        DELETE, DISABLE, NONE
    }

    public CleanupUsersWithOlderTimestampFunction(long minimalTimestamp, CleanupBehaviour behaviour,
            AtlasUserAdapter atlasUserAdapter) {
        this.minimalTimestamp = minimalTimestamp;
        this.behaviour = behaviour;
        this.atlasUserAdapter = atlasUserAdapter;
    }

    @Override
    public Optional<AtlasUserResult> apply(AtlasUser atlasUser) {
        // The builder is seeded with the user's reference and initial state, and is used only for
        // NOT_MODIFIED results and for mapped errors.
        AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(atlasUser.getReference()).
                initialUser(atlasUser);
        // A missing attribute counts as 0, so a user without a timestamp is older than any
        // positive cutoff: cutoff 1000 with no attribute gives 0 < 1000, and the user is acted on.
        // A non-numeric value throws NumberFormatException here, before the try block, so it
        // reaches the caller.
        long timestamp = Long.parseLong(atlasUser.get("ATLAS_USER_TIMESTAMP").orElse("0"));

        // An equal timestamp is not older: 1000 with cutoff 1000 is skipped.
        if (timestamp < minimalTimestamp) {
            try {
                logger.debug("AtlasUser {} has timestamp {} older than {}, {}",
                        atlasUser.getReference(), Instant.ofEpochMilli(timestamp), Instant.ofEpochMilli(minimalTimestamp),
                        behaviour);
                switch (behaviour) {
                    case DELETE:
                        return Optional.of(atlasUserAdapter.delete(atlasUser.getReference()));
                    case DISABLE:
                        // An already inactive user is reported as NOT_MODIFIED without calling the
                        // adapter.
                        if (atlasUser.isActive()) {
                            return Optional.of(
                                    atlasUserAdapter.update(AtlasUser.builder().findBy(atlasUser.getReference()).active(false).build(), timestamp));
                        } else {
                            return Optional.of(resultBuilder.operation(AtlasUserResult.Operation.NOT_MODIFIED).build());
                        }
                    case NONE:
                        return Optional.of(resultBuilder.operation(AtlasUserResult.Operation.NOT_MODIFIED).build());
                    // None of the three constants reaches this branch. A null behaviour fails at
                    // the switch with a NullPointerException inside the try block, so it is also
                    // mapped to a result.
                    default:
                        throw new RuntimeException("Unexpected behaviour " + behaviour.toString());
                }
            } catch (Exception e) {
                return Optional.of(ExceptionToResultBuilderMapper.map(resultBuilder, e).build());
            }
        } else {
            logger.debug("AtlasUser {} has timestamp {} newer than {}, skipping.",
                    atlasUser.getReference(), Instant.ofEpochMilli(timestamp),
                    Instant.ofEpochMilli(minimalTimestamp));
            return Optional.empty();
        }
    }

}
