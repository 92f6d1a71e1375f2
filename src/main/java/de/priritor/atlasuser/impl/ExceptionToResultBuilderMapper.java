package de.priritor.atlasuser.impl;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.exception.InvalidAtlasUserStateException;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import javax.annotation.Nonnull;

/**
 * Turns an exception into the error of a result: validation failures are VALIDATION_FAILED, a value
 * shared by several users NOT_UNIQUE, anything else OPERATION_FAILED; the message and the exception
 * are kept.
 */
public final class ExceptionToResultBuilderMapper {

    private ExceptionToResultBuilderMapper() {
    }

    @Nonnull
    public static AtlasUserResultBuilder map(@Nonnull AtlasUserResultBuilder builder, @Nonnull Exception e) {
        AtlasUserResult.ErrorType errorType;
        // An invalid user state counts as a validation failure, not as a failed operation.
        if (e instanceof AtlasUserValidationFailedException || e instanceof InvalidAtlasUserStateException) {
            errorType = AtlasUserResult.ErrorType.VALIDATION_FAILED;
        } else if (e instanceof AttributeNotUniqueException) {
            errorType = AtlasUserResult.ErrorType.NOT_UNIQUE;
        } else {
            errorType = AtlasUserResult.ErrorType.OPERATION_FAILED;
        }
        // A FAILED operation makes the result a failure whatever the error type. The text reads
        // like "AttributeNotUniqueException: ...", and it ends in "null" when the exception has no
        // message.
        return builder.operation(AtlasUserResult.Operation.FAILED)
                .errorType(errorType)
                .errorString(e.getClass().getSimpleName() + ": " + e.getMessage())
                .exceptionInfo(ExceptionInfo.from(e));
    }
}
