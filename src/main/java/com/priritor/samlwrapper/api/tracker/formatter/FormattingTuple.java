package com.priritor.samlwrapper.api.tracker.formatter;

/**
 * A message with its placeholders filled in, and the Throwable that was the last argument, if any.
 */
public class FormattingTuple extends org.slf4j.helpers.FormattingTuple {

    /**
     * Adds no state; it only carries the slf4j tuple under this package's type.
     */
    public FormattingTuple(String message, Object[] argArray, Throwable throwable) {
        super(message, argArray, throwable);
    }
}
