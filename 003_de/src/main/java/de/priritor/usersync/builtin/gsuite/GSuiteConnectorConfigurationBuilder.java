/*
 * A fluent builder for GSuiteConnectorConfiguration that adds a domain and a customer ID to the
 * inherited three-legged OAuth2 builder fields. me() returns the typed builder so inherited
 * setters can keep chaining.
 */
package de.priritor.usersync.builtin.gsuite;

import de.priritor.usersync.builtin.oauth.threelo.ThreeLeggedOAuth2ConnectorConfigurationBuilder;

import javax.annotation.Nonnull;

public class GSuiteConnectorConfigurationBuilder extends ThreeLeggedOAuth2ConnectorConfigurationBuilder<GSuiteConnectorConfiguration, GSuiteConnectorConfigurationBuilder> {
    private String domain;
    private String customerId;

    /**
     * These setters are package-private, so only code in this package, such as
     * GSuiteConnectorConfiguration.builder(), can set the two fields.
     */
    GSuiteConnectorConfigurationBuilder domain(String aDomain) {
        this.domain = aDomain;
        return this;
    }

    GSuiteConnectorConfigurationBuilder customerId(String aCustomerId) {
        this.customerId = aCustomerId;
        return this;
    }

    @Nonnull
    @Override
    public GSuiteConnectorConfiguration doBuild() {
        // null is passed as the refresh token, so any configuration built here, including
        // sanitize()'s copy, holds none.
        return new GSuiteConnectorConfiguration(name, directoryId, userAttributeMapping, cleanupBehaviour, groupAttribute, groupTransformations, dropUnmatchedGroups, requiredGroups, copyBehaviour, groupsToAssignAlways, groupsToAssignNever, groupsToAssignFilter, groupsToKeep, cronExpression, findByAttributeName, scheduled, clientId, clientSecret, batchSize,configuredRedirectUri, domain, customerId, null, connectTimeout, readTimeout);
    }

    @Nonnull
    @Override
    public GSuiteConnectorConfigurationBuilder me() {
        return this;
    }
}
