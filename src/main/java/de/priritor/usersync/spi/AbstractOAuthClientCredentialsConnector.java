package de.priritor.usersync.spi;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.util.Elvis;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.ConnectorStorageWrapper;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import de.priritor.usersync.spi.oauth.OAuthClientCredentialsFlow;
import de.priritor.usersync.spi.oauth.OAuthFlowFactory;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Base for connectors whose tokens come from the client-credentials grant (client id, secret and scope,
 * no user consent). The token handling is that of {@link OAuthClientCredentialsFlow}, built for each call
 * from the current configuration; requests, header and storage keys are those of {@link AbstractOAuthConnector}.
 */
public abstract class AbstractOAuthClientCredentialsConnector<T extends OAuthConnectorConfiguration>
        extends AbstractOAuthConnector<T>
{
    /**
     * Passes everything to AbstractOAuthConnector; no state is kept here, because the flow is
     * rebuilt from the configuration on each use.
     */
    protected AbstractOAuthClientCredentialsConnector(
            final ConnectorService connectorService,
            final AtlasUserAdapter atlasUserAdapter,
            final T configuration,
            final boolean newConnector,
            final long lastUpdated,
            final String pathToAttributeMappingTemplate)
            throws ConfigurationFailedException
    {
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, pathToAttributeMappingTemplate);
    }

    /**
     * Posts grant_type=client_credentials with client id, secret and scope to the token URL and stores the
     * tokens.
     */
    @Override
    protected void refreshAccessToken() throws AccessTokenException
    {
        getClientCredentialsFlow().refreshAccessToken();
    }

    /**
     * Overridden so the validity check is the flow's own instead of isStoredAccessTokenInvalid of
     * the base class.
     */
    @Override
    protected void refreshAccessTokenIfInvalid() throws AccessTokenException
    {
        getClientCredentialsFlow().refreshAccessTokenIfInvalid();
    }

    /**
     * Fetches a new token from the token endpoint.
     */
    @Nonnull
    @Override
    public List<ConnectionTestResultEntity.EndpointResult> doConnectionTest()
    {
        return Collections.singletonList(getClientCredentialsFlow().doAccessTokenConnectionTest());
    }

    /**
     * Built fresh for each call, so edits to client id, secret, scope or token URL take effect at
     * once; tokens persist between calls only through the storage wrapper. A null token URL
     * becomes an empty string.
     */
    @Nonnull
    private OAuthClientCredentialsFlow getClientCredentialsFlow()
    {
        return OAuthFlowFactory.createClientCredentialsFlow(
                getHttpWrapper(),
                connectorService.getBaseUrl(),
                Elvis.ifNull(getTokenUrl(), ""),
                configuration.getClientId(),
                configuration.getClientSecret(),
                getScope().map(Collections::singleton).orElse(Collections.emptySet()),
                new ConnectorStorageWrapper(getUniqueId(), connectorService.getConnectorStorageManager()));
    }
}
