/*
 * Collects Keycloak connector settings fluently and, in doBuild, passes them with the inherited
 * OAuth settings to the KeycloakConnectorConfiguration constructor.
 */
package de.priritor.usersync.builtin.keycloak;

import de.priritor.usersync.builtin.oauth.AbstractOauthConnectorConfigurationBuilder;

import javax.annotation.Nonnull;

public class KeycloakConnectorConfigurationBuilder extends AbstractOauthConnectorConfigurationBuilder<KeycloakConnectorConfiguration, KeycloakConnectorConfigurationBuilder> {
    /**
     * The base URL has no default; if it stays null, the connector's validation reports the
     * missing hostname.
     */
    private String baseUrl;
    /**
     * The realm defaults to "master" and the page size to 100 when the builder does not set them.
     */
    private String realm = "master";
    private int batchSize = 100;

    @Nonnull
    public KeycloakConnectorConfigurationBuilder baseUrl(final String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    @Nonnull
    public KeycloakConnectorConfigurationBuilder realm(final String realm) {
        this.realm = realm;
        return this;
    }

    @Nonnull
    public KeycloakConnectorConfigurationBuilder batchSize(final int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    @Nonnull
    @Override
    public KeycloakConnectorConfigurationBuilder me() {
        // The generic superclass chains its setters through me(), so inherited setters return this
        // concrete builder type.
        return this;
    }

    @Nonnull
    @Override
    public KeycloakConnectorConfiguration doBuild() {
        // Null is passed for the legacy client id, so only clientId supplies the client id.
        return new KeycloakConnectorConfiguration(name, directoryId, userAttributeMapping, cleanupBehaviour, groupAttribute, groupTransformations,
                dropUnmatchedGroups, requiredGroups, copyBehaviour, groupsToAssignAlways, groupsToAssignNever, groupsToAssignFilter,
                groupsToKeep, cronExpression, findByAttributeName, scheduled, clientId, null, clientSecret, baseUrl, realm, batchSize, connectTimeout, readTimeout);
    }
}
