/*
 * Collects the parts of a user operation's result through chained setters, each returning this.
 * errorString raises the error type as it records a message. build works out success from the
 * error type and operation, fills in a missing operation or error type, copies the messages, and
 * converts the nested other-result with ImmutableAtlasUserResult.from.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds an {@link AtlasUserResult}. A result is a success unless an error type other than NONE is
 * set or the operation is FAILED; without an operation a success gets NONE and a failure FAILED,
 * and a failure without an error type gets OPERATION_FAILED.
 */
public class AtlasUserResultBuilder {

    private final AtlasUserReference reference;
    private AtlasUserResult.Operation operation;
    private AtlasUserResult.ErrorType errorType;
    private AtlasUser inputUser;
    private AtlasUser initialUser;
    private AtlasUser resultingUser;
    /**
     * Messages are kept in the order they were added, from both errorString and addMessage.
     */
    private final List<String> messages = new ArrayList<>();
    private ExceptionInfo exceptionInfo;
    private AtlasUserResult removeInOtherResult;

    public AtlasUserResultBuilder(@Nonnull AtlasUserReference reference) {
        this.reference = reference;
    }

    public AtlasUserResultBuilder operation(@Nullable AtlasUserResult.Operation operation) {
        this.operation = operation;
        return this;
    }

    public AtlasUserResultBuilder errorType(@Nullable AtlasUserResult.ErrorType errorType) {
        this.errorType = errorType;
        return this;
    }

    /**
     * Adds the message of a failure; the result fails (OPERATION_FAILED unless another error type is set).
     */
    public AtlasUserResultBuilder errorString(String message) {
        // An error type other than NONE that is already set stays as it is, for example
        // NOT_UNIQUE. The order of calls matters, because calling errorType(NONE) or
        // errorType(null) after errorString makes the result a success again.
        if (errorType == null || errorType == AtlasUserResult.ErrorType.NONE) {
            errorType = AtlasUserResult.ErrorType.OPERATION_FAILED;
        }
        return addMessage(message);
    }

    public AtlasUserResultBuilder addMessage(String message) {
        messages.add(message);
        return this;
    }

    public AtlasUserResultBuilder inputUser(@Nullable AtlasUser inputUser) {
        this.inputUser = inputUser;
        return this;
    }

    public AtlasUserResultBuilder initialUser(@Nullable AtlasUser initialUser) {
        this.initialUser = initialUser;
        return this;
    }

    public AtlasUserResultBuilder resultingUser(@Nullable AtlasUser resultingUser) {
        this.resultingUser = resultingUser;
        return this;
    }

    public AtlasUserResultBuilder exceptionInfo(@Nullable ExceptionInfo exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
        return this;
    }

    public AtlasUserResultBuilder removeInOtherResult(@Nullable AtlasUserResult removeInOtherResult) {
        this.removeInOtherResult = removeInOtherResult;
        return this;
    }

    @Nonnull
    public AtlasUserResult build() {
        // Example: with nothing set, the result is a success with NONE and NONE. With operation
        // FAILED and no error type, it fails with OPERATION_FAILED. With error type NOT_UNIQUE and
        // no operation, it fails with operation FAILED. With NOT_UNIQUE and an operation other
        // than FAILED, it fails but keeps that operation.
        boolean success = (errorType == null || errorType == AtlasUserResult.ErrorType.NONE)
                && operation != AtlasUserResult.Operation.FAILED;
        AtlasUserResult.Operation op = operation != null ? operation
                : success ? AtlasUserResult.Operation.NONE : AtlasUserResult.Operation.FAILED;
        AtlasUserResult.ErrorType error = errorType != null ? errorType
                : success ? AtlasUserResult.ErrorType.NONE : AtlasUserResult.ErrorType.OPERATION_FAILED;
        // Messages are passed as null when there are none; otherwise they are copied, so messages
        // added after build do not change the built result.
        return new ImmutableAtlasUserResult(reference, success, op, inputUser, initialUser, resultingUser, error,
                messages.isEmpty() ? null : new ArrayList<>(messages), exceptionInfo,
                ImmutableAtlasUserResult.from(removeInOtherResult));
    }
}
