package de.priritor.usersync.builtin.okta;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.HTTPConnectorConfiguration;

import javax.annotation.Nonnull;

/**
 * Jackson builds OktaConnectorConfigurationImpl whenever this interface is the declared target
 * type, so stored JSON needs no type information.
 */
@JsonDeserialize(as = OktaConnectorConfigurationImpl.class)
public interface OktaConnectorConfiguration extends HTTPConnectorConfiguration {

	/**
	 * The Okta domain to call.
	 */
	@Nonnull
	String getOktaDomain();

	/**
	 * An okta apiToken for API access
	 */
	@Nonnull
	String getApiToken();

	/**
	 * Threshold for pausing scheduled syncs before the rate limit is reached.
	 */
	int getRateLimitThreshold();

	/**
	 * Use this to limit response page size
	 */
	int getPageSize();

}
