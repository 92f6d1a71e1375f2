package de.priritor.usersync.spi;

/**
 * A connector that reaches its backend with OAuth tokens kept in the connector storage. The flows of
 * {@link de.priritor.usersync.spi.oauth.OAuthFlow} play the same role and extend this interface.
 */
public interface OAuthConnector
{
    /**
     * Clears all stored tokens, so the next request fetches new ones (or the user has to authorize again).
     */
    void resetAuthorization();
}
