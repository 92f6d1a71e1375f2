/*
 * Base for connectors that authorize through a three-legged OAuth 2 flow. It supplies the redirect
 * URL and adds client-credential and batch-size checks to the inherited validation. It also
 * decides whether a user must authorize again. Subclasses supply the token, authorize and scope
 * URLs, the token refresh and the access-token check. The refresh token lives in connector storage
 * under the key REFRESH_TOKEN, which both the constructor and isAuthorizationRequired read.
 */
package de.priritor.usersync.builtin.oauth.threelo;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.ValidationResult;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.spi.AbstractConnector;
import de.priritor.usersync.transformer.AttributeTransformerFactory;
import de.priritor.usersync.util.Utils;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractThreeLeggedOAuth2Connector<T extends ThreeLeggedOAuth2ConnectorConfiguration> extends AbstractConnector<T> implements
        ThreeLeggedOAuth2Connector
{
    /**
     * Supplies the instance's absolute base URL when no redirect URI is configured.
     */
    private final ApplicationProperties applicationProperties;
    /**
     * HTTP header name shared with subclasses.
     */
    protected static final String AUTHORIZATION = "Authorization";
    private static final Logger logger = LoggerFactory.getLogger(AbstractThreeLeggedOAuth2Connector.class);

    public AbstractThreeLeggedOAuth2Connector(int id, @Nonnull ConnectorService connectorService, @Nonnull T defaultConfiguration, ApplicationProperties applicationProperties, boolean newConnector, @Nonnull AttributeTransformerFactory attributeTransformerFactory)
    {
        super(id, connectorService, defaultConfiguration, newConnector, attributeTransformerFactory);
        this.applicationProperties = applicationProperties;

        //transfer refresh-token from configuration to connector storage
        if (configuration.getRefreshToken() != null && !configuration.getRefreshToken().isEmpty() && !getConnectorStorageValue("REFRESH_TOKEN").isPresent())
        {
            // Runs only when the configuration holds a non-empty refresh token and storage has
            // none yet. A token already in storage is therefore never overwritten, and later
            // constructions do not copy it again. It reads the configuration that the superclass
            // constructor set up, so it must follow the super call.
            logger.warn("Transferring stored refresh-token from config to connector storage.");
            setConnectorStorageValue("REFRESH_TOKEN", configuration.getRefreshToken());
        }
    }

    /**
     * Returns the configured redirect URI when it is set. Otherwise it returns the absolute base
     * URL followed by the plugin's authorize servlet path. Only null triggers the fallback; an
     * empty configured string is returned as is.
     */
    protected String getRedirectUrl()
    {
        if (configuration.getConfiguredRedirectUri() == null)
            return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/de.priritor.usersync/oauth2/authorize";

        return configuration.getConfiguredRedirectUri();
    }

    public abstract void refreshAccessToken(@Nonnull SyncStatusFacade status) throws AccessTokenException;

    protected abstract String getTokenUrl();

    protected abstract String getAuthorizeUrl();

    protected abstract String getScope();

    @Nonnull
    @Override
    public ValidationResult getValidationResult()
    {
        // Adds to the inherited result: a null or empty client ID or secret, or a negative batch
        // size, each add one error. A batch size of zero passes.
        ValidationResult result = super.getValidationResult();
        if (Utils.isNullOrEmpty(configuration.getClientId()))
            result.add("clientId", getClientIdMessage(), null);
        if (Utils.isNullOrEmpty(configuration.getClientSecret()))
            result.add("clientSecret", getClientSecretMessge(), null);
        if (configuration.getBatchSize() < 0)
            result.add("batchSize", "Batch size must be >= 0.", null);
        return result;
    }

    protected String getClientIdMessage() {
        return "Client ID must be set.";
    }

    protected String getClientSecretMessge() {
        return "Client Secret must be set.";
    }

    protected abstract boolean isAccessTokenValid();

    @Override
    public boolean isAuthorizationRequired()
    {
        // True only when the access token is invalid and no refresh token is stored. With a stored
        // refresh token this returns false even when the access token is no longer valid.
        return !isAccessTokenValid() && !getConnectorStorageValue("REFRESH_TOKEN").isPresent();
    }
}
