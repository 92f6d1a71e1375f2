package com.priritor.atlasplugins.samlsso.configuration;

/**
 * Loading or storing the running configuration failed where no caller can handle it.
 */
public class ConfigurationRuntimeException extends RuntimeException {

    /**
     * Unchecked, so it passes through callers that declare no exceptions; the cause is kept.
     */
    public ConfigurationRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
