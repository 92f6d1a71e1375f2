/*
 * Hands "{}" placeholder filling to slf4j's arrayFormat, then copies the message, arguments and
 * trailing Throwable into this package's own FormattingTuple type.
 */
package com.priritor.samlwrapper.api.tracker.formatter;

/**
 * Fills "{}" placeholders as slf4j does, which does the work.
 */
public final class MessageFormatter {

    private MessageFormatter() {
    }

    public static FormattingTuple arrayFormat(String messagePattern, Object[] argArray) {
        org.slf4j.helpers.FormattingTuple tuple = org.slf4j.helpers.MessageFormatter.arrayFormat(messagePattern, argArray);
        return new FormattingTuple(tuple.getMessage(), tuple.getArgArray(), tuple.getThrowable());
    }
}
