/*
 * Connection and read timeouts and the HTTP logging level for HTTP connectors.
 */
package de.priritor.usersync.spi;

import okhttp3.logging.HttpLoggingInterceptor;

public interface HTTPConnectorConfiguration extends ConnectorConfiguration {
	int getConnectTimeout();
	
	int getReadTimeout();
	
	HttpLoggingInterceptor.Level getHttpLogLevel();
}
