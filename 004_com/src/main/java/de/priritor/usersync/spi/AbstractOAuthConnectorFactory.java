/*
 * Validates OAuth connector configurations by running the inherited HTTP factory checks and then
 * requiring a client id and a client secret.
 */
package de.priritor.usersync.spi;

import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;

import javax.annotation.Nonnull;

public abstract class AbstractOAuthConnectorFactory<
        T extends AbstractOAuthConnector<C>,
        C extends OAuthConnectorConfiguration>
        extends AbstractHTTPConnectorFactory<T, C>
{
    
    /**
     * Passes the service straight to the HTTP factory, which may throw if this factory is already
     * registered.
     */
    protected AbstractOAuthConnectorFactory(final ConnectorService connectorService)
            throws ConnectorFactoryAlreadyRegisteredException
    {
        super(connectorService);
    }

    @Override
    @Nonnull
    public ValidationResult validate(@Nonnull final C config) {

        // The inherited result is extended in place, so the HTTP errors and the credential errors
        // come back together.
        final ValidationResult validationResult = super.validate(config);
        // Null and empty values both fail, and each missing field adds its own keyed error, so
        // both errors can appear at once.
        if (StringUtil.isNullOrEmpty(config.getClientId())) {
            validationResult.add("clientId", "You must enter a client id");
        }
        if (StringUtil.isNullOrEmpty(config.getClientSecret())) {
            validationResult.add("clientSecret", "You must enter the client secret");
        }
        return validationResult;
    }

}
