/*
 * Pairs a user's transformation results with the result of the user update and an optional
 * message, as read-only values. The static factories shown all build ImmutableSyncUserResult.
 * Operation and success are written to JSON but ignored when reading, since the JSON creator takes
 * neither.
 */
package de.priritor.usersync.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.ImmutableAtlasUserResult;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.impl.ImmutableSyncUserResult;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonIgnoreProperties(value = {"operation", "success"}, allowGetters = true)
public interface SyncUserResult extends GenericUserSyncResult {

    static enum Operation {
        ADDED, DELETED, UPDATED, NOT_MODIFIED, NONE, FILTERED, FAILED;
    }

    AtlasUserResult getAtlasUserResult();

    TransformationResults getTransformationResults();

    boolean isSuccess();

    Operation getOperation();

    String getMessage();

    // Jackson reads through this factory, so the update result is typed as the concrete
    // ImmutableAtlasUserResult. fromJson relies on this factory.
    @JsonCreator
    static SyncUserResult create(@Nullable @JsonProperty("transformationResults") TransformationResults transformationResults,
                                 @Nullable @JsonProperty("atlasUserResult") ImmutableAtlasUserResult atlasUserResult,
                                 @Nullable @JsonProperty("message") String message) {
        return new ImmutableSyncUserResult(transformationResults, atlasUserResult, message);
    }

    static SyncUserResult create(@Nonnull TransformationResults transformationResults) {
        return create(transformationResults, null, null);
    }

    static SyncUserResult create(@Nonnull TransformationResults transformationResults, String message) {
        return create(transformationResults, null, message);
    }

    // Substitutes empty non-drop transformation results, so the result never carries null ones.
    // The two-argument factory, by contrast, accepts null.
    static SyncUserResult create(@Nonnull AtlasUserResult atlasUserResult) {
        return create(TransformationResults.createEmptyNonDrop(), atlasUserResult);
    }

    // Bypasses the JSON factory so that any AtlasUserResult implementation is accepted, not only
    // the immutable one. The message stays null.
    static SyncUserResult create(@Nullable TransformationResults transformationResults, @Nullable AtlasUserResult atlasUserResult) {
        return new ImmutableSyncUserResult(transformationResults, atlasUserResult, null);
    }

    static SyncUserResult fromJson(@Nonnull String resultJson) {
        return JSONUtil.fromJson(resultJson, SyncUserResult.class);
    }
}
