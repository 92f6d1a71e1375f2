/*
 * Captures an exception as plain final data: class name, message, stack trace lines, a timestamp
 * and a chain of causes. The public Throwable constructor stamps the current time and walks the
 * causes recursively, giving each cause that same time. The @JsonCreator constructor rebuilds the
 * same data from JSON properties; ExceptionInfo names this class as its deserialization target.
 */
package com.priritor.samlwrapper.api.tracker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImmutableExceptionInfo implements ExceptionInfo {

    private final String className;
    private final String message;
    private final List<String> stackTrace;
    private final long timestamp;
    private final ImmutableExceptionInfo cause;

    public ImmutableExceptionInfo(Throwable throwable) {
        this(throwable, System.currentTimeMillis());
    }

    /**
     * Private so the cause chain can be built with the outer timestamp; each cause of one
     * exception gets the same time.
     */
    private ImmutableExceptionInfo(Throwable throwable, long timestamp) {
        this.className = throwable.getClass().getName();
        this.message = throwable.getMessage();
        List<String> lines = new ArrayList<>();
        for (StackTraceElement element : throwable.getStackTrace()) {
            // Each frame is kept as its toString text, so the list reads like a printed stack
            // trace.
            lines.add(element.toString());
        }
        // Wrapped unmodifiable, so the list cannot be changed through getStackTrace.
        this.stackTrace = Collections.unmodifiableList(lines);
        this.timestamp = timestamp;
        Throwable causeThrowable = throwable.getCause();
        // Stops when there is no cause, or when a throwable names itself as its own cause.
        this.cause = causeThrowable == null || causeThrowable == throwable ? null : new ImmutableExceptionInfo(causeThrowable, timestamp);
    }

    @JsonCreator
    public ImmutableExceptionInfo(@JsonProperty("className") String className, @JsonProperty("message") String message,
                                  @JsonProperty("stackTrace") List<String> stackTrace, @JsonProperty("timestamp") long timestamp,
                                  @JsonProperty("cause") ImmutableExceptionInfo cause) {
        this.className = className;
        this.message = message;
        // Copies the given list, so later changes by the caller do not reach it; a missing
        // stackTrace in the JSON gives an empty list.
        this.stackTrace = stackTrace == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(stackTrace));
        this.timestamp = timestamp;
        this.cause = cause;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public List<String> getStackTrace() {
        return stackTrace;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public ImmutableExceptionInfo getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return className + ": " + message;
    }
}
