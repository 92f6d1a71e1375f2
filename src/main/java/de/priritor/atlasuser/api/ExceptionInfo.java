package de.priritor.atlasuser.api;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.atlasuser.impl.ExceptionInfoImpl;

import java.util.List;

import javax.annotation.Nullable;

/**
 * What is kept of an exception in a result that is stored as JSON: its class, message, stack and
 * cause.
 */
@JsonDeserialize(as = ExceptionInfoImpl.class)
public interface ExceptionInfo {

    /**
     * Converts the throwable to the stored form. Reading the JSON back yields an
     * ExceptionInfoImpl, as set on the interface, since Jackson cannot build an interface.
     */
    static ExceptionInfo from(Throwable throwable) {
        return ExceptionInfoImpl.from(throwable);
    }

    String getClassName();

    @Nullable
    String getMessage();

    List<String> getStackTrace();

    @Nullable
    ExceptionInfo getCause();
}
