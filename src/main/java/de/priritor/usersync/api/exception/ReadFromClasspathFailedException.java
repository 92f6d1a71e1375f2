/*
 * Unchecked wrapper for a failed classpath read, with a fixed message and the original cause.
 */
package de.priritor.usersync.api.exception;

public class ReadFromClasspathFailedException extends RuntimeException {
    public ReadFromClasspathFailedException(Throwable cause) {
        super("Reading from classpath failed", cause);
    }
}
