/*
 * Connectors whose stored OAuth2 tokens can be cleared through resetAuthorization.
 */
package de.priritor.usersync.builtin.oauth;

public interface OAuth2Connector {
    void resetAuthorization();
}
