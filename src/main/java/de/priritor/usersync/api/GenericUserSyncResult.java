/*
 * Pairs an AtlasUserResult with TransformationResults for one sync result.
 */
package de.priritor.usersync.api;

import de.priritor.atlasuser.api.user.AtlasUserResult;

public interface GenericUserSyncResult {
    AtlasUserResult getAtlasUserResult();

    TransformationResults getTransformationResults();
}
