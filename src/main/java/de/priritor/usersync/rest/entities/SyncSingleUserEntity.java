/*
 * Request body for syncing one user, built by Jackson through the annotated constructor. The
 * identifier, additional data and overriding primary attribute may each be absent and then stay
 * null, and nothing here checks that any of them is set.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.data.MapStructuredData;

import javax.annotation.Nullable;

public class SyncSingleUserEntity {
	private final MapStructuredData additionalData;
	private final String identifier;
	private final String overridingPrimaryAttribute;
	private final boolean overridePrimaryAttributeWithUsername;

	@JsonCreator
	public SyncSingleUserEntity( @Nullable @JsonProperty("identifier") String identifier, @Nullable @JsonProperty("additionalData") MapStructuredData additionalData,
								 @Nullable @JsonProperty("overridingPrimaryAttribute") String overridingPrimaryAttribute,
								 @JsonProperty("overridePrimaryAttributeWithUsername")  boolean overridePrimaryAttributeWithUsername)
	{
		this.identifier = identifier;
		this.additionalData = additionalData;
		this.overridingPrimaryAttribute = overridingPrimaryAttribute;
		// With Jackson's default settings, a missing or null value for this primitive becomes
		// false.
		this.overridePrimaryAttributeWithUsername = overridePrimaryAttributeWithUsername;
	}

	@Nullable public MapStructuredData getAdditionalData() {
		return additionalData;
	}

	@Nullable public String getIdentifier() {
		return identifier;
	}

	@Nullable public String getOverridingPrimaryAttribute() {
		return overridingPrimaryAttribute;
	}

	public boolean isOverridePrimaryAttributeWithUsername() {
		return overridePrimaryAttributeWithUsername;
	}
}
