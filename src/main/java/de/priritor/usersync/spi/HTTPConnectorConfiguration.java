package de.priritor.usersync.spi;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Provides configuration for connectors that use HTTP.
 */
public interface HTTPConnectorConfiguration extends ConnectorConfiguration
{
    /**
     * Returns the connect timeout in milliseconds.
     *
     * @return The connect timeout in milliseconds.
     */
    int getConnectTimeout();

    /**
     * Returns the socket timeout (SO_TIMEOUT), which is the timeout for waiting for data or, put differently, a maximum period inactivity between two consecutive data packets).
     *
     * @return The read timeout in milliseconds.
     */
    int getReadTimeout();

    /**
     * Returns the current HTTP loggin level.
     *
     * @return One of {@link HttpLoggingInterceptor.Level#NONE}, {@link HttpLoggingInterceptor.Level#BASIC}, {@link HttpLoggingInterceptor.Level#BODY} and {@link HttpLoggingInterceptor.Level#HEADERS}.
     */
    HttpLoggingInterceptor.Level getHttpLogLevel();

    /**
     * Returns the number of times a failed request will be retried automatically.
     *
     * @return Maximum number of retries.
     */
    int getMaxRetries();

}
