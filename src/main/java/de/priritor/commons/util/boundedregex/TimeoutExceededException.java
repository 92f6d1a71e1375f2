package de.priritor.commons.util.boundedregex;

/**
 * A regular expression took longer than its time bound and was given up.
 */
public class TimeoutExceededException extends Exception {

    /**
     * A checked exception, so callers of the bounded matching must handle a timeout.
     */
    public TimeoutExceededException(String message) {
        super(message);
    }
}
