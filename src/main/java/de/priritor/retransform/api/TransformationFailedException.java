package de.priritor.retransform.api;

import de.priritor.commons.util.boundedregex.RegexAndReplacementResult;
import de.priritor.commons.validate.api.ValidationResult;

/**
 * Should be thrown when a Transformation fails. The Exception should provide a detailed explanation and if possible
 * information about the failed
 * {@link AttributeTransformer} or {@link AttributeTransformerChain} that caused the exception.
 */
public class TransformationFailedException extends Exception {
    public TransformationFailedException( Throwable cause ) {
        // Uses the cause's message directly; a cause with no message leaves this exception with a
        // null message.
        super( cause.getMessage(), cause );
    }

    public TransformationFailedException( String message, Throwable cause ) {
        // Example: message "load" with cause "bad regex" gives "load: bad regex".
        super( message + ": " + cause.getMessage(), cause );
    }

    public TransformationFailedException( String message ) {
        super( message );
    }

    public TransformationFailedException( RegexAndReplacementResult regexAndReplacementResult ) {
        // The message is built before the status check because super must be the first statement
        // in a constructor.
        super( "Input Value " + regexAndReplacementResult.getInputValue() + " Line " + regexAndReplacementResult.getIndex() + " : " + regexAndReplacementResult.getRegex()
               + " -> "
               + regexAndReplacementResult.getReplacement() + " : " + regexAndReplacementResult.getMessage() );
        // Only failed results may be wrapped; an ok result throws IllegalStateException instead.
        if ( regexAndReplacementResult.isOk() ) {
            throw new IllegalStateException( "a TransformationFailedException cannot be created from a RegexAndReplacementResult with status ok" );
        }
    }

    public TransformationFailedException( ValidationResult res ) {
        super( "Transformation failed because the Transformer wasn't valid: " + res.getErrors() );
    }
}
