/*
 * Settings a OneLogin connector needs beyond the OAuth ones: the API base URL, three switches
 * choosing the group sources, and the minimum remaining rate limit.
 */
package de.priritor.usersync.builtin.onelogin;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.OAuthConnectorConfiguration;

import javax.annotation.Nonnull;

@JsonDeserialize(as = OneLoginConnectorConfigurationImpl.class)
public interface OneLoginConnectorConfiguration extends OAuthConnectorConfiguration {
	@Nonnull
	String getBaseUrl();

	boolean isUseGroupAsGroup();

	boolean isUseMemberOfAsGroup();

	boolean isUseRolesAsGroup();

	int getMinRemainingRateLimit();
}
