/*
 * Captures a Throwable as a plain value made of its class name, message, at most MAX_STACK_LINES
 * stack lines and a nested cause. The value is built either by from, which walks the cause chain
 * recursively and makes one ExceptionInfoImpl per level, or by Jackson through the annotated
 * constructor. Both paths end in the same constructor, which copies the stack lines, so the value
 * holds its own list.
 */
package de.priritor.atlasuser.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.ExceptionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * An exception as a value that can be stored as JSON and read back.
 */
public class ExceptionInfoImpl implements ExceptionInfo {

    /** Stack lines kept of each exception. */
    private static final int MAX_STACK_LINES = 30;

    private final String className;
    private final String message;
    private final List<String> stackTrace;
    private final ExceptionInfoImpl cause;

    @JsonCreator
    public ExceptionInfoImpl(@JsonProperty("className") String className,
            @JsonProperty("message") @Nullable String message,
            @JsonProperty("stackTrace") @Nullable List<String> stackTrace,
            @JsonProperty("cause") @Nullable ExceptionInfoImpl cause) {
        this.className = className;
        this.message = message;
        // A null stack trace becomes an empty list, so getStackTrace never returns null. Copying
        // the list into an unmodifiable one keeps later changes to the caller's list out of this
        // value.
        this.stackTrace = stackTrace == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(stackTrace));
        this.cause = cause;
    }

    public static ExceptionInfoImpl from(Throwable throwable) {
        List<String> lines = new ArrayList<>();
        StackTraceElement[] elements = throwable.getStackTrace();
        // Only the first 30 frames are kept. For example, a 100-frame trace keeps elements 0 to
        // 29, which are the innermost frames.
        for (int i = 0; i < elements.length && i < MAX_STACK_LINES; i++) {
            lines.add(elements[i].toString());
        }
        Throwable cause = throwable.getCause();
        // A throwable that names itself as its cause gets a null cause here, which ends the
        // recursion at that level.
        return new ExceptionInfoImpl(throwable.getClass().getName(), throwable.getMessage(), lines,
                cause == null || cause == throwable ? null : from(cause));
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Nullable
    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public List<String> getStackTrace() {
        return stackTrace;
    }

    @Nullable
    @Override
    public ExceptionInfo getCause() {
        return cause;
    }
}
