package de.priritor.retransform.api;

import de.priritor.revalidate.api.ValidationResult;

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
        super( String.join( "|", validationResult.getErrors() ) );
        this.validationResult = validationResult;
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }
}
