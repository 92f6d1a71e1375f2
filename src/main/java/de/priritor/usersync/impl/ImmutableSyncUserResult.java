/*
 * Immutable outcome of syncing one user, combining optional transformation results, an optional
 * user result and an optional message. Success and operation are not stored but derived from the
 * two results on each call. The Jackson annotations leave null properties out of the JSON and fix
 * the order of success, operation, transformationResults and atlasUserResult.
 */
package de.priritor.usersync.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.TransformationResults;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"success", "operation", "transformationResults", "atlasUserResult"})
public class ImmutableSyncUserResult implements SyncUserResult {

    private final AtlasUserResult atlasUserResult;
    private final TransformationResults transformationResults;
    private final String message;

    public ImmutableSyncUserResult(@Nullable TransformationResults transformationResults, @Nullable AtlasUserResult atlasUserResult,
                                   @Nullable String message) {
        this.transformationResults = transformationResults;
        this.atlasUserResult = atlasUserResult;
        this.message = message;
    }

    @Nullable
    @Override
    public AtlasUserResult getAtlasUserResult() {
        return atlasUserResult;
    }

    /**
     * @return {@link TransformationResults} or null
     */
    @Nullable
    @Override
    public TransformationResults getTransformationResults() {
        return transformationResults;
    }

    @Override
    public boolean isSuccess() {
        // The user result wins when present. Without it, a run counts as successful only when the
        // transformation dropped the user entirely. With neither result the answer is false.
        if (atlasUserResult != null) {
            return atlasUserResult.isSuccess();
        }
        if (transformationResults != null) {
            return transformationResults.isDropAll();
        }
        return false;
    }

    @Nullable
    @Override
    public String getMessage() {
        return message;
    }

    @Nonnull
    @Override
    public Operation getOperation() {
        // The drop check comes first, so FILTERED is reported even when a user result exists;
        // isSuccess checks the two results in the opposite order.
        if (transformationResults != null && transformationResults.isDropAll()) {
            return Operation.FILTERED;
        }
        if (atlasUserResult == null) {
            return Operation.NONE;
        }
        // Each known user operation maps to the value of the same name; any other value becomes
        // NONE.
        switch (atlasUserResult.getOperation()) {
            case ADDED: return Operation.ADDED;
            case DELETED: return Operation.DELETED;
            case UPDATED: return Operation.UPDATED;
            case NOT_MODIFIED: return Operation.NOT_MODIFIED;
            case FILTERED: return Operation.FILTERED;
            default: return Operation.NONE;
        }
    }
    
}
