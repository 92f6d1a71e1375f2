package de.priritor.boundedregex;

/**
 * The old name of {@link de.priritor.commons.util.boundedregex.TimeoutExceededException}.
 */
public class TimeoutExceededException extends de.priritor.commons.util.boundedregex.TimeoutExceededException {

    /**
     * Takes only a message, so no cause is attached here.
     */
    public TimeoutExceededException(String message) {
        super(message);
    }
}
