/*
 * Checked exception for three-legged OAuth 2 failures that carries an error description besides
 * its message. When it is built from a cause, the description is the cause's message.
 */
package de.priritor.usersync.builtin.oauth.threelo;

public class ThreeLeggedOAuth2Exception extends Exception
{
    private final String errorDescription;

    public ThreeLeggedOAuth2Exception(String message, String errorDescription) {
        super(message);
        this.errorDescription = errorDescription;
    }

    public ThreeLeggedOAuth2Exception(String message, Throwable cause) {
        super(message, cause);
        this.errorDescription = cause.getMessage();
    }

    public String getErrorDescription()
    {
        return this.errorDescription;
    }
}
