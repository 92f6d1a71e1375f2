/*
 * Holds the outcome of one user operation as an immutable value that Jackson can write and read
 * back. Values are made in three ways. The package constructor stamps the current time and derives
 * the modified flag from the operation. from() copies any other AtlasUserResult through that
 * constructor. fromJson() runs the Jackson creator, which keeps the stored modified flag and
 * timestamp. Every constructor recomputes the diff from the initial and resulting user, so the
 * diff always matches those two fields, and a nested removeInOtherResult is held as this same
 * class.
 */
package de.priritor.atlasuser.impl.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.ExceptionInfoImpl;
import de.priritor.atlasuser.impl.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Jackson reads and writes the private fields directly and ignores the getters, so the Optional
 * wrappers never appear in the JSON. Null fields are left out when writing and come back as null
 * through the creator.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE)
public class ImmutableAtlasUserResult implements AtlasUserResult {

    /**
     * @see AtlasUserResult#getReference()
     */
    private final AtlasUserReference reference;

    /**
     * @see AtlasUserResult#isSuccess()
     */
    private final boolean success;

    /**
     * @see AtlasUserResult#isModified()
     */
    private final boolean modified;

    /**
     * @see AtlasUserResult#getTimestamp()
     */
    private final long timestamp;

    /**
     * @see AtlasUserResult#getOperation()
     */
    private final AtlasUserResult.Operation operation;

    /**
     * @see AtlasUserResult#getInputUser()
     */
    private final AtlasUser inputUser;

    /**
     * @see AtlasUserResult#getInitialUser()
     */
    private final AtlasUser initialUser;

    /**
     * @see AtlasUserResult#getResultingUser()
     */
    private final AtlasUser resultingUser;

    /**
     * @see AtlasUserResult#getDiff()
     */
    private final JsonNode diff;

    /**
     * @see AtlasUserResult#getErrorType()
     */
    private final ErrorType errorType;

    /**
     * @see AtlasUserResult#getMessages()
     */
    private final List<String> messages;

    /**
     * @see AtlasUserResult#getExceptionInfo()
     */
    private final ExceptionInfo exceptionInfo;

    /**
     * @see AtlasUserResult#getRemoveInOtherResult()
     */
    private final ImmutableAtlasUserResult removeInOtherResult;

    /**
     * Converts any result to this class. Null gives null, and an instance of this class is
     * returned as it is, without copying. Any other result is rebuilt through the package
     * constructor: empty Optionals become nulls, and the nested removeInOtherResult is converted
     * by this same method, recursively. The copy gets a fresh timestamp and a modified flag
     * derived from its operation rather than the other result's values, and its diff is
     * recomputed.
     */
    static ImmutableAtlasUserResult from(AtlasUserResult other) {

        if (other == null) {
            return null;
        } else if (other instanceof ImmutableAtlasUserResult) {
            return (ImmutableAtlasUserResult) other;
        } else {
            return new ImmutableAtlasUserResult(other.getReference(),
                                                other.isSuccess(),
                                                other.getOperation(),
                                                other.getInputUser()
                                                    .orElse(null),
                                                other.getInitialUser()
                                                    .orElse(null),
                                                other.getResultingUser()
                                                    .orElse(null),
                                                other.getErrorType(),
                                                other.getMessages()
                                                    .orElse(null),
                                                other.getExceptionInfo()
                                                    .orElse(null),
                                                ImmutableAtlasUserResult.from(other.getRemoveInOtherResult()
                                                                                  .orElse(null)));
        }
    }

    /**
     * Builds a result for an operation just performed. The reference is expected to be non-null,
     * and every other argument may be null.
     */
    ImmutableAtlasUserResult(
            @Nonnull final AtlasUserReference reference,
            final boolean success,
            @Nullable final AtlasUserResult.Operation operation,
            @Nullable final AtlasUser inputUser,
            @Nullable final AtlasUser initialUser,
            @Nullable final AtlasUser resultingUser,
            @Nullable final ErrorType errorType,
            @Nullable final List<String> messages,
            @Nullable final ExceptionInfo exceptionInfo,
            @Nullable final ImmutableAtlasUserResult removeInOtherResult) {

        this.reference = reference;
        this.success = success;
        this.operation = operation;
        this.inputUser = inputUser;
        this.initialUser = initialUser;
        this.resultingUser = resultingUser;
        this.errorType = errorType;
        this.messages = messages;
        this.exceptionInfo = exceptionInfo;
        this.removeInOtherResult = removeInOtherResult;
        // The timestamp is the construction time in epoch milliseconds, not a time passed in by
        // the caller.
        this.timestamp = System.currentTimeMillis();
        // Only ADDED, DELETED and UPDATED count as modifications; any other operation, or a null
        // one, gives false.
        this.modified =
                operation == AtlasUserResult.Operation.ADDED
                || operation == AtlasUserResult.Operation.DELETED
                || operation == AtlasUserResult.Operation.UPDATED;
        // The diff is derived here rather than passed in, so it cannot drift from initialUser and
        // resultingUser.
        this.diff = Utils.diff(initialUser,
                               resultingUser);
    }

    /**
     * Creator that Jackson uses when reading JSON. It takes the concrete implementation types so
     * Jackson knows which classes to build for the interface-typed fields. It keeps modified and
     * timestamp as written instead of recomputing them, so a write and read round trip preserves
     * both. The diff is not taken as an argument but computed again from the two users.
     */
    @JsonCreator
    public ImmutableAtlasUserResult(
            @JsonProperty("reference") @Nonnull ImmutableAtlasUserReference reference,
            @JsonProperty("success") final boolean success,
            @JsonProperty("operation") @Nullable final AtlasUserResult.Operation operation,
            @JsonProperty("inputUser") @Nullable final ImmutableAtlasUser inputUser,
            @JsonProperty("initialUser") @Nullable final ImmutableAtlasUser initialUser,
            @JsonProperty("resultingUser") @Nullable final ImmutableAtlasUser resultingUser,
            @JsonProperty("errorType") @Nullable final ErrorType errorType,
            @JsonProperty("messages") @Nullable final List<String> messages,
            @JsonProperty("exceptionInfo") @Nullable final ExceptionInfoImpl exceptionInfo,
            @JsonProperty("modified") final boolean modified,
            @JsonProperty("timestamp") final long timestamp,
            @JsonProperty("removeInOtherResult") @Nullable final ImmutableAtlasUserResult removeInOtherResult) {

        this.reference = reference;
        this.success = success;
        this.operation = operation;
        this.inputUser = inputUser;
        this.initialUser = initialUser;
        this.resultingUser = resultingUser;
        this.errorType = errorType;
        this.messages = messages;
        this.exceptionInfo = exceptionInfo;
        this.modified = modified;
        this.timestamp = timestamp;
        this.removeInOtherResult = removeInOtherResult;
        this.diff = Utils.diff(initialUser,
                               resultingUser);
    }

    /**
     * One shared mapper for all parsing. It is never reconfigured after creation, which
     * ObjectMapper needs in order to be used from several threads.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Any parse or mapping failure, which Jackson reports as an IOException, is rethrown unchecked
     * as AtlasUserRuntimeException.
     */
    public static ImmutableAtlasUserResult fromJson(String json) {
        try {
            return objectMapper.readValue(json,
                                          ImmutableAtlasUserResult.class);
        } catch (IOException e) {
            throw new AtlasUserRuntimeException(e);
        }
    }

    @Override
    @Nonnull
    public AtlasUserReference getReference() {
        return reference;
    }

    @Override
    public Operation getOperation() {
        // May be null; unlike the user and message getters, it is not wrapped in an Optional.
        return operation;
    }

    @Nonnull
    @Override
    public Optional<AtlasUser> getInputUser() {
        return Optional.ofNullable(inputUser);
    }

    @Nonnull
    @Override
    public Optional<AtlasUser> getInitialUser() {
        return Optional.ofNullable(initialUser);
    }

    @Nonnull
    @Override
    public Optional<AtlasUser> getResultingUser() {
        return Optional.ofNullable(resultingUser);
    }

    @Nonnull
    @Override
    public Optional<ExceptionInfo> getExceptionInfo() {
        return Optional.ofNullable(exceptionInfo);
    }

    @Nonnull
    @Override
    public Optional<List<String>> getMessages() {
        return Optional.ofNullable(messages);
    }

    @Override
    public ErrorType getErrorType() {
        // May be null; it is returned as stored, without an Optional.
        return errorType;
    }

    @Nonnull
    @Override
    public Optional<AtlasUserResult> getRemoveInOtherResult() {
        // The nested result is exposed under the interface type, wrapped so that absence shows as
        // empty.
        return Optional.ofNullable(removeInOtherResult);
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    /**
     * @return true, iff this result represents a modification
     */
    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    @Nonnull
    public Optional<JsonNode> getDiff() {
        // Empty when Utils.diff returned null for the initial and resulting user.
        return Optional.ofNullable(diff);
    }
}
