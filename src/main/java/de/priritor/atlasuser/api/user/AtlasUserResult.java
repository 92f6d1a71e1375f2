package de.priritor.atlasuser.api.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.atlasuser.impl.user.ImmutableAtlasUserResult;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * The outcome of one operation on one user: what was asked (input user), the user before (initial)
 * and after (resulting), what was done, and, if it failed, why.
 */
@JsonDeserialize(as = ImmutableAtlasUserResult.class)
public interface AtlasUserResult {

    /**
     * By isModified, only ADDED, UPDATED and DELETED count as a change.
     */
    enum Operation {
        ADDED,
        UPDATED,
        DELETED,
        NOT_MODIFIED,
        FILTERED,
        FAILED,
        NONE
    }

    enum ErrorType {
        NONE,
        NOT_FOUND,
        NOT_UNIQUE,
        OPERATION_FAILED,
        VALIDATION_FAILED
    }

    @Nonnull
    static AtlasUserResultBuilder builder(@Nonnull AtlasUserReference reference) {
        return new AtlasUserResultBuilder(reference);
    }

    /**
     * Reads a result in the JSON form this interface deserialises as ImmutableAtlasUserResult.
     */
    @Nonnull
    static AtlasUserResult fromJson(String json) {
        return ImmutableAtlasUserResult.fromJson(json);
    }

    @Nonnull
    AtlasUserReference getReference();

    Operation getOperation();

    ErrorType getErrorType();

    boolean isSuccess();

    /**
     * True if the user was added, updated or deleted (or would have been, when simulated).
     */
    boolean isModified();

    /**
     * True if the user to read, update or delete was not found.
     */
    @JsonIgnore
    default boolean isNotFound() {
        // Derived from the error type, so it is kept out of JSON and not stored twice.
        return getErrorType() == ErrorType.NOT_FOUND;
    }

    /**
     * When the result was made, in milliseconds.
     */
    long getTimestamp();

    @Nonnull
    Optional<AtlasUser> getInputUser();

    @Nonnull
    Optional<AtlasUser> getInitialUser();

    @Nonnull
    Optional<AtlasUser> getResultingUser();

    @Nonnull
    Optional<List<String>> getMessages();

    @Nonnull
    Optional<ExceptionInfo> getExceptionInfo();

    /**
     * With create-or-update MOVE: the result of removing the user from the directory it was moved
     * out of.
     */
    @Nonnull
    Optional<AtlasUserResult> getRemoveInOtherResult();

    /**
     * The changes from the initial to the resulting user as a JSON patch (RFC 6902), paths like
     * {@code /attributes/ATTR_EMAIL/0}.
     */
    @Nonnull
    Optional<JsonNode> getDiff();
}
