/*
 * Extends the HTTP factory validation with checks that the OAuth client id and client secret are
 * filled in. A subclass's validate call first runs the base and HTTP checks, then adds one field
 * error for each missing credential. The constructor only forwards its arguments up the hierarchy.
 */
package de.priritor.usersync.spi;

import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;

import javax.annotation.Nonnull;

/**
 * Base class for all OAuth-based connector factories. It extends {@link de.priritor.usersync.spi.AbstractHTTPConnectorFactory} to also support validation of
 * client id- and secret-settings in {@link de.priritor.usersync.spi.OAuthConnectorConfiguration}.
 */
public abstract class AbstractOAuthConnectorFactory<T extends AbstractOAuthConnector<C>, C extends OAuthConnectorConfiguration> extends AbstractHTTPConnectorFactory<T, C>
{
    protected AbstractOAuthConnectorFactory(final ConnectorService connectorService, final PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider) throws ConnectorFactoryAlreadyRegisteredException
    {
        super(connectorService, platformSpecificConfigDefaultsProvider);
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull C config)
    {
        // This runs the HTTP timeout and logging checks, and through them the base checks, before
        // the credential checks are appended.
        ValidationResult validationResult = super.validate(config);

        // A null test is needed because OAuthConnectorConfiguration declares these getters
        // @Nullable. An empty id counts as missing too, so a config that was never filled in gets
        // both errors.
        if (StringUtil.isNullOrEmpty(config.getClientId()))
        {
            validationResult.add("clientId", "You must enter a client id");
        }

        if (StringUtil.isNullOrEmpty(config.getClientSecret()))
        {
            validationResult.add("clientSecret", "You must enter the client secret");
        }

        return validationResult;
    }
}
