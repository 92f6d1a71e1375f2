package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.AtlasUserStatusObject;

import java.util.Optional;

/**
 * What {@link AtlasUserAdapter#applyToAll} does with each user of a directory. The function records
 * its results on the status object itself; an empty return means it left the user alone.
 */
@FunctionalInterface
public interface AtlasUserFunction {

    /**
     * Called once per user, in name order. simulate tells the function whether the run only
     * simulates.
     */
    Optional<AtlasUserResult> apply(AtlasUser atlasUser, AtlasUserStatusObject atlasUserStatusObject, boolean simulate);
}
