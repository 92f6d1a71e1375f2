/*
 * Fluent builder that collects Okta connector settings. It creates an OktaConnectorConfiguration
 * from them together with the common fields held by the superclass builder. Unset values start at
 * a rate-limit threshold of 70 and timeouts of 20, while domain and API token stay null.
 */
package de.priritor.usersync.builtin.okta;

import de.priritor.usersync.spi.AbstractConnectorConfigurationBuilder;

import javax.annotation.Nonnull;

public class OktaConnectorConfigurationBuilder extends AbstractConnectorConfigurationBuilder<OktaConnectorConfiguration, OktaConnectorConfigurationBuilder> {
    private String oktaDomain;
    private String apiToken;
    /**
     * Starting value when no threshold is set, for example in an empty configuration.
     */
    private int rateLimitThreshold = 70;
    protected int connectTimeout = OktaConnectorConfiguration.DEFAULT_CONNECT_TIMEOUT;
    protected int readTimeout = OktaConnectorConfiguration.DEFAULT_READ_TIMEOUT;

    @Nonnull
    @Override
    public OktaConnectorConfiguration doBuild() {
        // The argument order must match the JSON constructor, which takes userAttributeMapping
        // before cleanupBehaviour. Both timeouts are passed as ints, so the constructor's null
        // fallback never applies here.
        return new OktaConnectorConfiguration(name, directoryId, userAttributeMapping, cleanupBehaviour, groupAttribute, groupTransformations, dropUnmatchedGroups, requiredGroups, copyBehaviour, groupsToAssignAlways, groupsToAssignNever, groupsToAssignFilter, groupsToKeep, cronExpression, findByAttributeName, scheduled, oktaDomain, apiToken, rateLimitThreshold, connectTimeout, readTimeout);
    }

    public OktaConnectorConfigurationBuilder oktaDomain(String aOktaDomain) {
        this.oktaDomain = aOktaDomain;
        return this;
    }

    public OktaConnectorConfigurationBuilder apiToken(String aApiToken) {
        this.apiToken = aApiToken;
        return this;
    }

    public OktaConnectorConfigurationBuilder connectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public OktaConnectorConfigurationBuilder readTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public OktaConnectorConfigurationBuilder rateLimitThreshold(int aRateLimitThreshold) {
        this.rateLimitThreshold = aRateLimitThreshold;
        return this;
    }

    /**
     * Returns this, so inherited setters typed by the second type argument keep returning this
     * concrete builder.
     */
    @Nonnull
    public OktaConnectorConfigurationBuilder me() {
        return this;
    }
}
