package com.priritor.samlwrapper.api.tracker;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * What is kept of an exception: its class, message, stack trace and cause.
 */
@JsonDeserialize(as = ImmutableExceptionInfo.class)
public interface ExceptionInfo {

    String getClassName();

    String getMessage();

    List<String> getStackTrace();

    /**
     * When the info was made, not when the exception was thrown.
     */
    long getTimestamp();

    /**
     * Null at the end of the cause chain.
     */
    ExceptionInfo getCause();
}
