/*
 * Checked error that holds a separate error description next to its message.
 */
package de.priritor.usersync.api.exception;

public class ThreeLeggedOAuth2Exception extends Exception {

    private final String errorDescription;

    public ThreeLeggedOAuth2Exception(String message, String errorDescription) {
        super(message);
        this.errorDescription = errorDescription;
    }

    public ThreeLeggedOAuth2Exception(String message, Throwable cause) {
        super(message, cause);
        // Copies the cause's message as the description, so the cause must not be null.
        this.errorDescription = cause.getMessage();
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
