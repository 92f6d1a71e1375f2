/*
 * Holds mutable HTTP settings for a connector configuration: connect and read timeouts, the HTTP
 * logging level and a retry count, each with a default. A copy constructor fills a new instance
 * from any HTTPConnectorConfiguration through the same setters. The log level setter maps null to
 * NONE, so the getter never returns null.
 */
package de.priritor.usersync.spi;

import de.priritor.commons.util.Elvis;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.logging.HttpLoggingInterceptor;

public abstract class AbstractHTTPConnectorConfigurationImpl extends AbstractConnectorConfigurationImpl implements
																		   HTTPConnectorConfiguration {
	/**
	 * Both timeouts default to 20 until a setter or the copy constructor overrides them.
	 */
	private int connectTimeout = 20;
	private int readTimeout = 20;
	@Nonnull
	private HttpLoggingInterceptor.Level httpLogLevel = HttpLoggingInterceptor.Level.NONE;
	/**
	 * No request is retried unless a configuration says so.
	 */
	private int maxRetries = 0;
	
	protected AbstractHTTPConnectorConfigurationImpl() {
	}

	/**
	 * Copies through the setters, so a null log level on the source becomes NONE here.
	 */
	protected AbstractHTTPConnectorConfigurationImpl(HTTPConnectorConfiguration other) {
		super(other);
		setConnectTimeout(other.getConnectTimeout());
		setReadTimeout(other.getReadTimeout());
		setHttpLogLevel(other.getHttpLogLevel());
		setMaxRetries(other.getMaxRetries());
	}

	@Override
	public int getConnectTimeout() {
		return connectTimeout;
	}
	
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
	
	@Override
	public int getReadTimeout() {
		return readTimeout;
	}
	
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}
	
	@Override
	@Nonnull
	public HttpLoggingInterceptor.Level getHttpLogLevel() {
		return httpLogLevel;
	}
	
	/**
	 * Null falls back to NONE, which keeps the non-null getter contract.
	 */
	public void setHttpLogLevel(@Nullable HttpLoggingInterceptor.Level httpLogLevel) {
		this.httpLogLevel = Elvis.ifNull(httpLogLevel, HttpLoggingInterceptor.Level.NONE);
	}
	
	@Override
	public int getMaxRetries() {
		return maxRetries;
	}
	
	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}
}
