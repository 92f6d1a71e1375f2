package de.priritor.retransform.api;

import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;

import java.util.stream.Collectors;

/**
 * Like a {@link TransformationFailedException}, but it provides a {@link ValidationResult} which documents which
 * fields were invalid.
 *
 */
public class TransformerInvalidException extends TransformationFailedException {
    /**
     * Transient, so serializing the exception drops the result and it reads back as null.
     */
    private final transient ValidationResult validationResult;

    public TransformerInvalidException( ValidationResult validationResult ) {
        // Example: errors ["a","b"] give the message "a|b".
        super( validationResult.getErrors().stream().map( ValidationMessage::getMessage ).collect( Collectors.joining( "|" ) ) );
        this.validationResult = validationResult;
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }
}
