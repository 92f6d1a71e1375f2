/*
 * Adds HTTP checks to the validation inherited from AbstractConnectorFactory. Subclasses fix the
 * connector and configuration types and pass the connector service and defaults provider straight
 * to the parent constructor. The validate override collects the parent's findings first, then
 * appends its own entries to the same ValidationResult.
 */
package de.priritor.usersync.spi;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;

import javax.annotation.Nonnull;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Base class for all HTTP-based connector factories. It extends {@link de.priritor.usersync.spi.AbstractConnectorFactory} to also support validation of
 * HTTP-specific parts of {@link de.priritor.usersync.spi.HTTPConnectorConfiguration}.
 */
public abstract class AbstractHTTPConnectorFactory<T extends AbstractHTTPConnector<C>, C extends HTTPConnectorConfiguration> extends AbstractConnectorFactory<T, C>
{
    protected AbstractHTTPConnectorFactory(final ConnectorService connectorService, final PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider) throws ConnectorFactoryAlreadyRegisteredException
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
        // The parent's result is reused and appended to, so callers receive one combined result.
        // Subclasses such as the OAuth factory chain the same way, so base checks always come
        // before the more specific ones.
        ValidationResult validationResult = super.validate(config);

        // Only negative values are rejected. A timeout of 0 passes validation here.
        if (config.getConnectTimeout() < 0)
        {
            validationResult.add("connectTimeout", "Connect timeout must not be negative.", null);
        }

        if (config.getReadTimeout() < 0)
        {
            validationResult.add("readTimeout", "Read timeout must not be negative.", null);
        }

        // A non-NONE level only adds a warning, not a field error. A null level also differs from
        // NONE and so triggers the warning.
        if (config.getHttpLogLevel() != HttpLoggingInterceptor.Level.NONE)
        {
            validationResult.addWarning("Additional HTTP logging is enabled. This could lead to a lot of debug messages in the application's log file. Please enable this option only if you're actively debugging networking issues.");
        }

        return validationResult;
    }
}
