/*
 * Immutable settings for the Okta connector that Jackson can deserialize, added on top of the
 * common connector settings. They cover the domain, API token, a rate-limit threshold and HTTP
 * timeouts. Unknown JSON properties are ignored, and null timeouts default to 20. builder()
 * returns a builder pre-filled with this instance's values, and sanitize uses it to return a copy
 * with the API token masked. The default user attribute mapping and lookup attribute name come
 * from static values built once when the class loads.
 */
package de.priritor.usersync.builtin.okta;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.api.CleanupUsersWithOlderTimestampFunction;
import de.priritor.usersync.api.mapping.AttributeMapping;
import de.priritor.usersync.api.mapping.RegexAndReplacement;
import de.priritor.usersync.spi.AbstractConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class OktaConnectorConfiguration extends AbstractConnectorConfiguration {
    /**
     * Fallbacks for when the JSON omits a timeout; the builder also uses them as starting values.
     */
    static final int DEFAULT_CONNECT_TIMEOUT = 20;
    static final int DEFAULT_READ_TIMEOUT = 20;

    private final String oktaDomain;
    private final String apiToken;
    private final int rateLimitThreshold;
    private final int connectTimeout;
    private final int readTimeout;

    /**
     * Default name of the attribute used to find users. The last default mapping fills it from the
     * source field id.
     */
    private static final String DEFAULT_FIND_BY_ATTRIBUTE_NAME = "okta_ID";
    /**
     * Filled once in the static block. readDefaultUserAttributeMapping returns this same list
     * instance on every call, so all callers share it.
     */
    private static final List<AttributeMapping> DEFAULT_MAPPING = new ArrayList<>();
    static {
        DEFAULT_MAPPING.add(new AttributeMapping("ATTR_EMAIL", "profile.email"));
        DEFAULT_MAPPING.add(new AttributeMapping("ATTR_FULLNAME", "{profile.firstName} {profile.lastName}"));
        DEFAULT_MAPPING.add(new AttributeMapping("ATTR_NAME", "profile.login"));
        DEFAULT_MAPPING.add(new AttributeMapping(DEFAULT_FIND_BY_ATTRIBUTE_NAME, "id"));
    }

    /**
     * Jackson calls this constructor and matches properties by name. Missing primitives such as
     * directoryId, rateLimitThreshold or the booleans arrive as 0 or false. Missing boxed timeouts
     * arrive as null and become 20. The parameter order differs from the superclass call, which
     * takes cleanupBehaviour before userAttributeMapping.
     */
    @JsonCreator
    public OktaConnectorConfiguration(
            @JsonProperty("name") String name,
            @JsonProperty("directoryId") long directoryId,
            @JsonProperty("userAttributeMapping") List<AttributeMapping> userAttributeMapping,
            @JsonProperty("cleanupBehaviour") CleanupUsersWithOlderTimestampFunction.CleanupBehaviour cleanupBehaviour,
            @JsonProperty("groupAttribute") String groupAttribute,
            @JsonProperty("groupTransformations") List<RegexAndReplacement> groupTransformations,
            @JsonProperty("dropUnmatchedGroups") boolean dropUnmatchedGroups,
            @JsonProperty("requiredGroups") List<String> requiredGroups,
            @JsonProperty("copyBehaviour") AtlasUserAdapter.CopyBehaviour copyBehaviour,
            @JsonProperty("groupsToAssignAlways") List<String> groupsToAssignAlways,
            @JsonProperty("groupsToAssignNever") List<String> groupsToAssignNever,
            @JsonProperty("groupsToAssignFilter") List<String> groupsToAssignFilter,
            @JsonProperty("groupsToKeep") List<String> groupsToKeep,
            @JsonProperty("cronExpression") String cronExpression,
            @JsonProperty("findByAttributeName") String findByAttributeName,
            @JsonProperty("scheduled") boolean scheduled,
            @JsonProperty("oktaDomain") String oktaDomain,
            @JsonProperty("apiToken") String apiToken,
            @JsonProperty("rateLimitThreshold") int rateLimitThreshold,
            @JsonProperty("connectTimeout") Integer connectTimeout,
            @JsonProperty("readTimeout") Integer readTimeout) {
        super(name, directoryId, cleanupBehaviour, userAttributeMapping, groupAttribute, groupTransformations, dropUnmatchedGroups, requiredGroups, copyBehaviour, groupsToAssignAlways, groupsToAssignNever, groupsToAssignFilter, groupsToKeep, cronExpression, findByAttributeName, scheduled);
        this.oktaDomain = oktaDomain;
        this.apiToken = apiToken;
        this.rateLimitThreshold = rateLimitThreshold;
        this.connectTimeout = connectTimeout == null ? DEFAULT_CONNECT_TIMEOUT : connectTimeout;
        this.readTimeout = readTimeout == null ? DEFAULT_READ_TIMEOUT : readTimeout;
    }

    @Override
    public OktaConnectorConfigurationBuilder builder() {
        // initBuilder from the superclass runs first, then the Okta-specific values are set.
        // Building the result therefore yields a configuration with the same values.
        OktaConnectorConfigurationBuilder builder = new OktaConnectorConfigurationBuilder();
        initBuilder(builder);
        return builder
                .oktaDomain(oktaDomain)
                .apiToken(apiToken)
                .rateLimitThreshold(rateLimitThreshold)
                .connectTimeout(connectTimeout)
                .readTimeout(readTimeout);
    }

    @Override
    public OktaConnectorConfiguration sanitize() {
        // Masks only the API token. The result is a new configuration, and this one keeps the real
        // token.
        OktaConnectorConfigurationBuilder builder = builder();
        builder.apiToken("<<SENSITIVE DATA REMOVED>>");
        return builder.build();
    }

    public String getOktaDomain() {
        return oktaDomain;
    }

    public String getApiToken() {
        return apiToken;
    }

    public int getRateLimitThreshold() {
        return rateLimitThreshold;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    @Nonnull
    @Override
    public List<AttributeMapping> readDefaultUserAttributeMapping() {
        // Returns the shared static list, not a copy.
        return DEFAULT_MAPPING;
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return DEFAULT_FIND_BY_ATTRIBUTE_NAME;
    }
}
