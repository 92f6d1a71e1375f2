/*
 * Immutable settings shared by three-legged OAuth 2 connector configurations, added on top of the
 * common connector settings. They cover client credentials, batch size, an optional redirect URI,
 * a refresh token and HTTP timeouts. Null timeouts from the constructor fall back to 20.
 * Subclasses build copies through builder(), and initBuilder fills in the client, batch, redirect
 * and timeout values. sanitize uses that path to return a copy with the client secret masked.
 */
package de.priritor.usersync.builtin.oauth.threelo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.api.CleanupUsersWithOlderTimestampFunction;
import de.priritor.usersync.api.mapping.AttributeMapping;
import de.priritor.usersync.api.mapping.RegexAndReplacement;
import de.priritor.usersync.spi.AbstractConnectorConfiguration;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.List;

public abstract class ThreeLeggedOAuth2ConnectorConfiguration extends AbstractConnectorConfiguration
{
    /**
     * Used when the constructor receives a null timeout, and as the builder's starting values.
     */
    static final int DEFAULT_CONNECT_TIMEOUT = 20;
    static final int DEFAULT_READ_TIMEOUT = 20;

    private final String clientId;
    private final String clientSecret;
    private final int batchSize;
    private final String configuredRedirectUri;
    private final String refreshToken;
    private final int connectTimeout;
    private final int readTimeout;

    /**
     * Timeouts are boxed so that a missing value (null) becomes the default of 20. batchSize is a
     * primitive and is stored as given; the connector's validation later rejects negative values.
     */
    protected ThreeLeggedOAuth2ConnectorConfiguration(String name, long directoryId, CleanupUsersWithOlderTimestampFunction.CleanupBehaviour cleanupBehaviour, List<AttributeMapping> userAttributeMapping, String groupAttribute, List<RegexAndReplacement> groupTransformations, boolean dropUnmatchedGroups, List<String> requiredGroups, AtlasUserAdapter.CopyBehaviour copyBehaviour, List<String> groupsToAssignAlways, List<String> groupsToAssignNever, List<String> groupsToAssignFilter, List<String> groupsToKeep, String cronExpression, String findAttributeByName, boolean scheduled, String clientId, String clientSecret, int batchSize, String configuredRedirectUri, String refreshToken, Integer connectTimeout, Integer readTimeout) {
        super(name, directoryId, cleanupBehaviour, userAttributeMapping, groupAttribute, groupTransformations, dropUnmatchedGroups, requiredGroups, copyBehaviour, groupsToAssignAlways, groupsToAssignNever, groupsToAssignFilter, groupsToKeep, cronExpression, findAttributeByName, scheduled);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.batchSize = batchSize;
        this.configuredRedirectUri = configuredRedirectUri;
        this.refreshToken = refreshToken;
        this.connectTimeout = connectTimeout == null ? DEFAULT_CONNECT_TIMEOUT : connectTimeout;
        this.readTimeout = readTimeout == null ? DEFAULT_READ_TIMEOUT : readTimeout;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public String getConfiguredRedirectUri() {
        return configuredRedirectUri;
    }

    @JsonIgnore
    public String getRefreshToken() {
        return refreshToken;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Calls the superclass first, then sets this class's fields on the builder. The refresh token
     * is not passed to the builder.
     */
    protected void initBuilder(ThreeLeggedOAuth2ConnectorConfigurationBuilder builder) {
        super.initBuilder(builder);
        builder
                .clientId(clientId)
                .clientSecret(clientSecret)
                .batchSize(batchSize)
                .configuredRedirectUri(configuredRedirectUri)
                .connectTimeout(connectTimeout)
                .readTimeout(readTimeout);
    }

    @Override
    public abstract ThreeLeggedOAuth2ConnectorConfigurationBuilder<?,?> builder();

    @Override
    public ConnectorConfiguration sanitize()
    {
        // Builds a copy through the subclass's builder() and replaces only the client secret with
        // a fixed placeholder. This instance is unchanged because its fields are final.
        ThreeLeggedOAuth2ConnectorConfigurationBuilder builder = builder();
        builder.clientSecret("<<SENSITIVE DATA REMOVED>>");
        return builder.build();
    }
}
