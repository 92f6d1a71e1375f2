/*
 * Carries the outcome of syncing one user as an immutable value that can be written to and read
 * from JSON: a Status plus whichever of the connector attributes, transformation results, user
 * update result, error message and exception info apply. Most static factories fix the status and
 * fill only the fields that belong to it, leaving the rest null. createFoundOrFailed instead
 * derives its status from a SyncUserResult. Every factory ends in the one constructor that Jackson
 * also uses when reading JSON. That constructor replaces a null attributes map with an empty map,
 * so the attributes are present even when every other optional field is left out of the JSON.
 */
package de.priritor.usersync.api;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Null fields are left out of the output, and the three listed properties come first. The
 * constructor never stores a null attributes map, so "userAttributes" is written for every result,
 * as {} when there were none.
 */
@JsonPropertyOrder({"status", "transformationResults", "updateUserResult"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SyncSingleUserResult {

    private final AtlasUserResult updateUserResult;
    private final String errorMessage;
    private final TransformationResults transformationResults;
    private final Status status;
    // Typed with a wildcard so prefiltered results can hold raw connector values, while found and
    // filtered results hold string lists.
    private final Map<String, ?> userAttributes;
    private final ExceptionInfo exceptionInfo;

    public enum Status {
        FOUND,
        NOT_FOUND,
        NOT_UNIQUE,
        FILTERED,
        FAILED,
        PREFILTERED,
        OTHER;
    }

    public static SyncSingleUserResult createFound(Map<String, List<String>> userAttributes, TransformationResults transformationResults, AtlasUserResult updateUserResult) {
        return new SyncSingleUserResult(Status.FOUND, userAttributes, transformationResults, updateUserResult, null, null);
    }

    public static SyncSingleUserResult createFound(AtlasUserResult updateUserResult) {
        return new SyncSingleUserResult(Status.FOUND, null, null, updateUserResult, null, null);
    }

    public static SyncSingleUserResult createFiltered(Map<String, List<String>> userAttributes, TransformationResults transformationResults) {
        return new SyncSingleUserResult(Status.FILTERED, userAttributes, transformationResults, null, null, null);
    }

    // Same as the other createFiltered, but it also keeps the user update result. The parameter
    // order differs from the constructor's.
    public static SyncSingleUserResult createFiltered(Map<String, List<String>> userAttributes, AtlasUserResult atlasUserResult, TransformationResults transformationResults) {
        return new SyncSingleUserResult(Status.FILTERED, userAttributes, transformationResults, atlasUserResult, null, null);
    }

    public static SyncSingleUserResult createPreFiltered(Map<String, ?> userAttributes) {
        return new SyncSingleUserResult(Status.PREFILTERED, userAttributes, null, null, null, null);
    }

    public static SyncSingleUserResult createPreFiltered(Map<String, ?> userAttributes, AtlasUserResult updateUserResult) {
        return new SyncSingleUserResult(Status.PREFILTERED, userAttributes, null, updateUserResult, null, null);
    }

    public static SyncSingleUserResult createNotUnique() {
        return new SyncSingleUserResult(Status.NOT_UNIQUE, null, null, null, null, null);
    }

    public static SyncSingleUserResult createNotFound() {
        return new SyncSingleUserResult(Status.NOT_FOUND, null, null, null, null, null);
    }

    // Stores disableResult, which may be null, in the updateUserResult field.
    public static SyncSingleUserResult createNotFound(@Nullable AtlasUserResult disableResult) {
        return new SyncSingleUserResult(Status.NOT_FOUND, null, null, disableResult, null, null);
    }

    // The exception is turned into ExceptionInfo only when it is present. The message is stored as
    // given, so both may end up null.
    public static SyncSingleUserResult createNotFound(@Nullable String errorMessage, @Nullable Exception exception) {
        if (exception != null) {
            return new SyncSingleUserResult(Status.NOT_FOUND, null, null, null, errorMessage, ExceptionInfo.from(exception));
        } else {
            return new SyncSingleUserResult(Status.NOT_FOUND, null, null, null, errorMessage, null);
        }
    }

    public static SyncSingleUserResult createOther(String message) {
        return new SyncSingleUserResult(Status.OTHER, null, null, null, message, null);
    }

    public static SyncSingleUserResult createFailure(@Nonnull String errorMessage) {
        return new SyncSingleUserResult(Status.FAILED, null, null, null, errorMessage, null);
    }

    // A null exception yields the fixed message "Undefined error" with no exception info.
    // Otherwise the exception's own message is used, which is null when the exception has none.
    public static SyncSingleUserResult createFailure(@Nullable Exception e) {
        if (e == null) {
            return new SyncSingleUserResult(Status.FAILED, null, null, null, "Undefined error", null);
        } else {
            return new SyncSingleUserResult(Status.FAILED, null, null, null, e.getMessage(), createExceptionInfo(e));
        }
    }

    // Attributes come from the find step, while transformation results, the update result and the
    // message come from the sync step.
    public static SyncSingleUserResult createFoundOrFailed(@Nonnull FindUserResult findUserResult, @Nonnull SyncUserResult syncUserResult) {
        Map<String, ?> attributesFromConnector = null;
        // Only map-shaped connector data is kept. Any other shape leaves null, which the
        // constructor turns into an empty map.
        if (findUserResult.getAttributesFromConnector().isMap()) {
            attributesFromConnector = findUserResult.getAttributesFromConnector().asMap();
        }
        TransformationResults transformationResults = syncUserResult.getTransformationResults();
        AtlasUserResult atlasUserResult = syncUserResult.getAtlasUserResult();
        // FAILED is the default: FOUND needs an update result that exists and reports success. A
        // sync that produced only transformation results and a message therefore still comes out
        // FAILED, carrying that message.
        Status status = Status.FAILED;
        if (atlasUserResult != null && atlasUserResult.isSuccess()) {
            status = Status.FOUND;
        }

        return new SyncSingleUserResult(status, attributesFromConnector, transformationResults, atlasUserResult, syncUserResult.getMessage(), null);
    }

    // Builds a one-line message from the prefix, the exception message, the exception class and
    // the top stack frame. For example, prefix "Lookup" and an IOException with message "timeout"
    // give "Lookup: timeout: class java.io.IOException at " followed by the first frame.
    public static SyncSingleUserResult createFailure(@Nullable String messagePrefix, @Nonnull Exception e) {
        String prefix = "";
        if (messagePrefix != null) {
            prefix = messagePrefix + ": ";
        }
        String stackTraceLine = "";
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        // An exception with an empty stack trace ends the message right after " at ".
        if (stackTraceElements.length > 0) {
            stackTraceLine = stackTraceElements[0].toString();
        }
        String exMessage = "";
        if (e.getMessage() != null) {
            exMessage = e.getMessage() + ": ";
        }

        return new SyncSingleUserResult(Status.FAILED, null, null, null, prefix + exMessage + e.getClass() + " at " + stackTraceLine, createExceptionInfo(e));
    }

    // Jackson builds instances through this constructor. The attributes are read from the JSON
    // property "userAttributes", with "userProperties" still accepted.
    @JsonCreator
    public SyncSingleUserResult(@Nonnull @JsonProperty("status") Status status,
                                @Nullable @JsonProperty("userAttributes") @JsonAlias("userProperties") Map<String, ?> userAttributes,
                                @Nullable @JsonProperty("transformationResults") TransformationResults transformationResults,
                                @Nullable @JsonProperty("updateUserResult") AtlasUserResult updateUserResult,
                                @Nullable @JsonProperty("errorMessage") String errorMessage,
                                @Nullable @JsonProperty("exceptionInfo") ExceptionInfo exceptionInfo) {
        this.status = status;
        // Replacing null here keeps getUserAttributes non-null, both for callers and for every
        // factory that passes null.
        if (userAttributes == null) {
            this.userAttributes = Collections.emptyMap();
        } else {
            this.userAttributes = userAttributes;
        }

        this.transformationResults = transformationResults;
        this.updateUserResult = updateUserResult;
        this.errorMessage = errorMessage;
        this.exceptionInfo = exceptionInfo;
    }

    @Nullable
    public AtlasUserResult getUpdateUserResult() {
        return updateUserResult;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    @Nullable
    public TransformationResults getTransformationResults() {
        return transformationResults;
    }

    @Nullable
    public ExceptionInfo getExceptionInfo() {
        return exceptionInfo;
    }

    @Nonnull
    public Status getStatus() {
        return status;
    }

    public Map<String, ?> getUserAttributes() {
        return userAttributes;
    }

    // Returns null for a null exception instead of calling ExceptionInfo.from.
    @Nullable
    private static ExceptionInfo createExceptionInfo(Exception ex) {
        if (ex != null) {
            return ExceptionInfo.from(ex);
        } else {
            return null;
        }
    }
}
