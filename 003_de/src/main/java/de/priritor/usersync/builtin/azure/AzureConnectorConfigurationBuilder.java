/*
 * Collects Azure connector settings through chained setters and turns them into an
 * AzureConnectorConfiguration in doBuild. The shared and OAuth fields it passes on are inherited
 * from the generic base builder. The group flags start as null, so the configuration constructor
 * can apply its defaults. Callers are AzureConnectorConfiguration.builder(), which prefills every
 * field from an existing instance, and the factory's createEmptyConfiguration, which sets only the
 * name.
 */
package de.priritor.usersync.builtin.azure;

import de.priritor.usersync.builtin.oauth.AbstractOauthConnectorConfigurationBuilder;

import javax.annotation.Nonnull;

public class AzureConnectorConfigurationBuilder extends AbstractOauthConnectorConfigurationBuilder<AzureConnectorConfiguration, AzureConnectorConfigurationBuilder> {
    private String azureEndpoint;
    private String graphEndpoint;
    private String directoryTenantId;
    /**
     * Defaults to V1_0 so that configurations built here always have an API version, unlike ones
     * read from JSON without the key.
     */
    private AzureConnectorConfiguration.APIVersion apiVersion = AzureConnectorConfiguration.APIVersion.V1_0;
    private boolean fetchGroupMemberships = false;
    /**
     * Boxed and null until set; doBuild passes the null on, and the configuration constructor
     * turns it into true or false depending on the flag.
     */
    private Boolean fetchSecurityGroups;
    private Boolean fetchMailEnabledSecurityGroups;
    private Boolean fetchDistributionGroups;
    private Boolean fetchOffice365GroupsSecurityEnabled;
    private Boolean fetchOffice365GroupsNonSecurityEnabled;

    /**
     * Package-private, like every Azure setter here except directoryTenantId, so only code in this
     * package can set endpoints, the API version or the fetch flags.
     */
    AzureConnectorConfigurationBuilder azureEndpoint(String azureEndpoint) {
        this.azureEndpoint = azureEndpoint;
        return this;
    }

    AzureConnectorConfigurationBuilder graphEndpoint(String graphEndpoint) {
        this.graphEndpoint = graphEndpoint;
        return this;
    }

    public AzureConnectorConfigurationBuilder directoryTenantId(String directoryTenantId) {
        this.directoryTenantId = directoryTenantId;
        return this;
    }

    AzureConnectorConfigurationBuilder apiVersion(AzureConnectorConfiguration.APIVersion apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    AzureConnectorConfigurationBuilder fetchGroupMemberships(boolean fetchGroupMemberships) {
        this.fetchGroupMemberships = fetchGroupMemberships;
        return this;
    }

    AzureConnectorConfigurationBuilder fetchSecurityGroups(boolean fetchSecurityGroups) {
        this.fetchSecurityGroups = fetchSecurityGroups;
        return this;
    }

    AzureConnectorConfigurationBuilder fetchMailEnabledSecurityGroups(boolean fetchMailEnabledSecurityGroups) {
        this.fetchMailEnabledSecurityGroups = fetchMailEnabledSecurityGroups;
        return this;

    }

    AzureConnectorConfigurationBuilder fetchDistributionGroups(boolean fetchDistributionGroups) {
        this.fetchDistributionGroups = fetchDistributionGroups;
        return this;
    }


    AzureConnectorConfigurationBuilder fetchOffice365GroupsSecurityEnabled(boolean fetchSecurityEnabledOffice365Groups) {
        this.fetchOffice365GroupsSecurityEnabled = fetchSecurityEnabledOffice365Groups;
        return this;
    }

    AzureConnectorConfigurationBuilder fetchOffice365GroupsNonSecurityEnabled(boolean fetchNonSecurityEnabledOffice365Groups) {
        this.fetchOffice365GroupsNonSecurityEnabled = fetchNonSecurityEnabledOffice365Groups;
        return this;
    }

    /**
     * Passes arguments in the configuration constructor's exact positional order, with null for
     * the refresh token, so a configuration built here never carries one.
     */
    @Nonnull
    @Override
    public AzureConnectorConfiguration doBuild() {
        return new AzureConnectorConfiguration(name, directoryId, cleanupBehaviour, userAttributeMapping, groupAttribute, groupTransformations, dropUnmatchedGroups,
                requiredGroups, copyBehaviour, groupsToAssignAlways, groupsToAssignNever, groupsToAssignFilter, groupsToKeep,
                cronExpression, findByAttributeName, scheduled, clientId, clientSecret, apiVersion,
                directoryTenantId, fetchGroupMemberships, fetchSecurityGroups, fetchMailEnabledSecurityGroups, fetchDistributionGroups, fetchOffice365GroupsSecurityEnabled, fetchOffice365GroupsNonSecurityEnabled, null,
                azureEndpoint, graphEndpoint, connectTimeout, readTimeout
        );
    }

    /**
     * Returns this builder as its concrete type, matching the second type argument given to the
     * base builder.
     */
    @Nonnull
    @Override
    public AzureConnectorConfigurationBuilder me() {
        return this;
    }
}
