/*
 * Adds HTTP-specific checks on top of the base connector validation. A negative connect or read
 * timeout becomes a field error. Any HTTP log level other than NONE adds a general warning
 * instead.
 */
package de.priritor.usersync.spi;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;

import javax.annotation.Nonnull;

import okhttp3.logging.HttpLoggingInterceptor;

public abstract class AbstractHTTPConnectorFactory<T extends AbstractHTTPConnector<C>, C extends HTTPConnectorConfiguration> extends AbstractConnectorFactory<T, C> {
    protected AbstractHTTPConnectorFactory(final ConnectorService connectorService) throws ConnectorFactoryAlreadyRegisteredException {
        super(connectorService);
    }

    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull final C config) {
        // Starts from the base result, so name, uniqueId, group, cron and transformation findings
        // are kept, and the HTTP checks are appended to the same object.
        final ValidationResult validationResult = super.validate(config);

        // Zero passes; only values below zero are rejected. For example, -1 adds an error under
        // "connectTimeout".
        if (config.getConnectTimeout() < 0) {
            validationResult.add("connectTimeout", "Connect timeout must not be negative.", null);
        }
        if (config.getReadTimeout() < 0) {
            validationResult.add("readTimeout", "Read timeout must not be negative.", null);
        }

        // This is a warning, not an error, so the config is still accepted with logging on. The
        // level then takes effect per request through the connector's getHttpWrapper.
        if (config.getHttpLogLevel() != HttpLoggingInterceptor.Level.NONE) {
            validationResult.addWarning(
                    "Additional HTTP logging is enabled. " +
                            "This could lead to a lot of debug messages in the application's log file. " +
                            "Please enable this option only if you're actively debugging networking issues."
            );
        }

        return validationResult;
    }
}
