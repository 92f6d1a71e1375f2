/*
 * Fluent builder for OneLoginConnectorConfiguration, holding defaults for the settings this
 * connector adds: member_of groups on, group_id and role groups off, and a threshold of 0. Each
 * setter returns the same builder so calls can be chained, and me() gives the generic base class
 * the concrete type for that chaining. doBuild passes the collected values to the configuration
 * constructor with the legacy client id left null.
 */
package de.priritor.usersync.builtin.onelogin;

import de.priritor.usersync.builtin.oauth.AbstractOauthConnectorConfigurationBuilder;

import javax.annotation.Nonnull;

public class OneLoginConnectorConfigurationBuilder extends
        AbstractOauthConnectorConfigurationBuilder<OneLoginConnectorConfiguration, OneLoginConnectorConfigurationBuilder> {
    /**
     * Default used when no base URL is set on the builder.
     */
    private String baseUrl = "https://api.us.onelogin.com";
    private int rateLimitThreshold = 0;
    private boolean useGroupAsGroup = false;
    private boolean useMemberOfAsGroup = true;
    private boolean useRolesAsGroup = false;

    public OneLoginConnectorConfigurationBuilder baseUrl(String aBaseUrl) {
        // strip trailing /
        if (aBaseUrl.endsWith("/")) {
            this.baseUrl = aBaseUrl.substring(0, aBaseUrl.length() - 1);
        } else {
            this.baseUrl = aBaseUrl;
        }
        return this;
    }

    public OneLoginConnectorConfigurationBuilder rateLimitThreshold(int rateLimitThreshold) {
        this.rateLimitThreshold = rateLimitThreshold;
        return this;
    }

    public OneLoginConnectorConfigurationBuilder useGroupAsGroup(boolean useGroupAsGroup) {
        this.useGroupAsGroup = useGroupAsGroup;
        return this;
    }

    public OneLoginConnectorConfigurationBuilder useMemberOfAsGroup(boolean useMemberOfAsGroup) {
        this.useMemberOfAsGroup = useMemberOfAsGroup;
        return this;
    }

    public OneLoginConnectorConfigurationBuilder useRolesAsGroup(boolean useRolesAsGroup) {
        this.useRolesAsGroup = useRolesAsGroup;
        return this;
    }

    @Nonnull
    @Override
    protected OneLoginConnectorConfiguration doBuild() {
        // The arguments must follow the constructor's parameter order. The legacy clientID is
        // passed as null, so migrateClientId receives only clientId.
        return new OneLoginConnectorConfiguration(name, directoryId, userAttributeMapping,
                cleanupBehaviour, groupAttribute, groupTransformations,
                dropUnmatchedGroups, requiredGroups, copyBehaviour,
                groupsToAssignAlways, groupsToAssignNever, groupsToAssignFilter,
                groupsToKeep, cronExpression, findByAttributeName,
                baseUrl, scheduled, clientId, null, clientSecret, rateLimitThreshold,
                useGroupAsGroup, useMemberOfAsGroup, useRolesAsGroup,
                connectTimeout, readTimeout);
    }

    @Nonnull
    @Override
    public OneLoginConnectorConfigurationBuilder me() {
        return this;
    }
}
