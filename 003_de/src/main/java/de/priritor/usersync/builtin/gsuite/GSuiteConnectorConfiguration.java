/*
 * Holds the settings of a G Suite connector: the inherited three-legged OAuth2 settings plus a
 * domain and a customer ID. Jackson creates instances through the annotated constructor and skips
 * unknown JSON keys. GSuiteConnectorConfigurationBuilder creates them in code through that same
 * constructor. builder() goes the other way, loading an instance's values into a fresh builder,
 * and sanitize() uses that path to make a copy with the client secret masked. Two overrides give
 * callers a fixed default attribute mapping and a default find-by attribute name.
 */
package de.priritor.usersync.builtin.gsuite;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.api.CleanupUsersWithOlderTimestampFunction;
import de.priritor.usersync.api.mapping.AttributeMapping;
import de.priritor.usersync.api.mapping.RegexAndReplacement;
import de.priritor.usersync.builtin.oauth.threelo.ThreeLeggedOAuth2ConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class GSuiteConnectorConfiguration extends ThreeLeggedOAuth2ConnectorConfiguration {
    /**
     * This key labels the mapping entry for the G Suite id and is also returned as the default
     * find-by attribute name, so the two always match.
     */
    private static final String DEFAULT_FIND_BY_ATTRIBUTE_NAME = "gsuite_ID";
    private final String domain;
    private final String customerId;
    private static final List<AttributeMapping> DEFAULT_MAPPING = new ArrayList<>();

    static {
        DEFAULT_MAPPING.add(new AttributeMapping("ATTR_EMAIL", "primaryEmail"));
        DEFAULT_MAPPING.add(new AttributeMapping("ATTR_FULLNAME", "name.fullName"));
        DEFAULT_MAPPING.add(new AttributeMapping("ATTR_NAME", "primaryEmail"));
        DEFAULT_MAPPING.add(new AttributeMapping(DEFAULT_FIND_BY_ATTRIBUTE_NAME, "id"));
        DEFAULT_MAPPING.add(new AttributeMapping("orgUnitPath", "orgUnitPath"));
    }

    /**
     * The parameter order here differs from the super call: userAttributeMapping and
     * cleanupBehaviour trade places, and refreshToken comes after domain and customerId instead of
     * straight after configuredRedirectUri. Any change must keep this list, the super call and the
     * builder's doBuild call aligned.
     */
    @JsonCreator
    GSuiteConnectorConfiguration(@JsonProperty("name") String name, @JsonProperty("directoryId") long directoryId, @JsonProperty("userAttributeMapping") List<AttributeMapping> userAttributeMapping, @JsonProperty("cleanupBehaviour") CleanupUsersWithOlderTimestampFunction.CleanupBehaviour cleanupBehaviour, @JsonProperty("groupAttribute") String groupAttribute, @JsonProperty("groupTransformations") List<RegexAndReplacement> groupTransformations, @JsonProperty("dropUnmatchedGroups") boolean dropUnmatchedGroups, @JsonProperty("requiredGroups") List<String> requiredGroups, @JsonProperty("copyBehaviour") AtlasUserAdapter.CopyBehaviour copyBehaviour, @JsonProperty("groupsToAssignAlways") List<String> groupsToAssignAlways, @JsonProperty("groupsToAssignNever") List<String> groupsToAssignNever, @JsonProperty("groupsToAssignFilter") List<String> groupsToAssignFilter, @JsonProperty("groupsToKeep") List<String> groupsToKeep, @JsonProperty("cronExpression") String cronExpression, @JsonProperty("findByAttributeName") String findByAttributeName, @JsonProperty("scheduled") boolean scheduled, @JsonProperty("clientId") String clientId, @JsonProperty("clientSecret") String clientSecret,  @JsonProperty("batchSize") int batchSize, @JsonProperty("configuredRedirectUri") String configuredRedirectUri, @JsonProperty("domain") String domain, @JsonProperty("customerId") String customerId, @JsonProperty("refreshToken") String refreshToken, @JsonProperty("connectTimeout") Integer connectTimeout, @JsonProperty("readTimeout") Integer readTimeout){
        super(name, directoryId, cleanupBehaviour, userAttributeMapping, groupAttribute, groupTransformations, dropUnmatchedGroups, requiredGroups, copyBehaviour, groupsToAssignAlways, groupsToAssignNever, groupsToAssignFilter, groupsToKeep, cronExpression, findByAttributeName, scheduled, clientId, clientSecret, batchSize, configuredRedirectUri, refreshToken, connectTimeout, readTimeout);
        this.domain = domain;
        // With no customerId, for example JSON without that key, getCustomerId() returns
        // "my_customer". domain has no fallback and can stay null.
        this.customerId=customerId == null ? "my_customer" : customerId;
    }

    @Nonnull
    @Override
    public List<AttributeMapping> readDefaultUserAttributeMapping() {
        return DEFAULT_MAPPING;
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return DEFAULT_FIND_BY_ATTRIBUTE_NAME;
    }

    public String getDomain() {
        return domain;
    }

    public String getCustomerId() {
        return customerId;
    }

    /**
     * The inherited fields are loaded first through initBuilder, then the two G Suite fields.
     * Because customerId has already passed the constructor fallback, it is never null here.
     */
    @Override
    public GSuiteConnectorConfigurationBuilder builder() {
        GSuiteConnectorConfigurationBuilder builder = new GSuiteConnectorConfigurationBuilder();
        super.initBuilder(builder);
        builder.domain(domain).customerId(customerId);
        return builder;
    }

    @Override
    public GSuiteConnectorConfiguration sanitize() {
        GSuiteConnectorConfigurationBuilder builder = this.builder();
        builder.clientSecret("<<SENSITIVE DATA REMOVED>>");
        return builder.build();
    }
}
