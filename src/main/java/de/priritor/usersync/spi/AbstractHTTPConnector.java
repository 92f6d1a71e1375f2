/*
 * Gives HTTP connectors an HTTP client wrapper built from the configured connect and read
 * timeouts. One wrapper with logging off is built in the constructor and reused. When the
 * configuration asks for another HTTP log level, each call to getHttpWrapper builds a fresh
 * wrapper with that level instead. Subclasses should fetch the wrapper through getHttpWrapper
 * rather than keep the field, so a configured log level actually applies.
 */
package de.priritor.usersync.spi;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.net.HTTPWrapper;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConfigurationFailedException;

import javax.annotation.Nonnull;

import okhttp3.logging.HttpLoggingInterceptor;

public abstract class AbstractHTTPConnector<T extends HTTPConnectorConfiguration> extends AbstractConnector<T> {

    private final HTTPWrapper httpWrapper;

    protected AbstractHTTPConnector(
            @Nonnull final ConnectorService connectorService,
            @Nonnull final AtlasUserAdapter atlasUserAdapter,
            @Nonnull final T configuration,
            final boolean newConnector,
            final long lastUpdated,
            final String pathToAttributeMappingTemplate) throws ConfigurationFailedException {
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, pathToAttributeMappingTemplate);

        // Timeouts are read once here. This cached wrapper always has logging off, whatever level
        // the configuration holds.
        httpWrapper = new HTTPWrapper(configuration.getConnectTimeout(), configuration.getReadTimeout(), HttpLoggingInterceptor.Level.NONE);
    }

    @Override
    public boolean isCanOverrideDefaultConnectTimeoutForOkHttp() {
        return true;
    }

    /**
     * Returns the shared wrapper, or a new one using the configured HTTP log level if additional logging is enabled.
     *
     * @return The HTTP wrapper to use for requests.
     */
    @Nonnull
    protected HTTPWrapper getHttpWrapper() {
        // With NONE, the cached instance is returned. With BODY, every call builds a new wrapper
        // with the same timeouts and BODY logging, so callers must not assume instances are
        // shared.
        if (configuration.getHttpLogLevel() == HttpLoggingInterceptor.Level.NONE) {
            return httpWrapper;
        } else {
            return new HTTPWrapper(configuration.getConnectTimeout(), configuration.getReadTimeout(), configuration.getHttpLogLevel());
        }
    }

}
