package de.priritor.reconfigure;

/**
 * The call requires a WebSudo session, which the request does not have.
 */
public class WebSudoRequiredException extends Exception {

    /**
     * Checked, so every caller of requireWebSudo must handle or declare the missing WebSudo
     * session.
     */
    public WebSudoRequiredException(final String message) {
        super(message);
    }
}
