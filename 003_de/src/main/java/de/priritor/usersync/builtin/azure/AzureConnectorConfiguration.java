/*
 * Holds the settings for syncing users from Azure AD over OAuth. It is built either by Jackson
 * through the annotated constructor or through AzureConnectorConfigurationBuilder. Missing
 * endpoints and group-fetch flags get defaults at construction, so every getter returns a resolved
 * value. builder() turns an instance back into a builder so that a changed copy can be made, and
 * sanitize() uses that path to produce a copy whose client secret is replaced. The default
 * attribute mapping and the default find-by attribute name are shared with the base connector
 * logic through the two overridden read methods.
 */
package de.priritor.usersync.builtin.azure;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.api.CleanupUsersWithOlderTimestampFunction;
import de.priritor.usersync.api.mapping.AttributeMapping;
import de.priritor.usersync.api.mapping.RegexAndReplacement;
import de.priritor.usersync.builtin.oauth.AbstractOauthConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Unknown JSON keys are ignored, so stored JSON that carries extra fields still deserializes into
 * this class.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureConnectorConfiguration extends AbstractOauthConnectorConfiguration {
    /**
     * Serves as the default find-by attribute name and is also the target of the default mapping
     * from "id", so matching users by default goes through that mapped value.
     */
    private static final String DEFAULT_FIND_BY_ATTRIBUTE_NAME = "azure_ID";

    private final String azureEndpoint;

    private final String graphEndpoint;

    private final String directoryTenantId;
    /**
     * Unlike the endpoints and the group flags, this field gets no default here; JSON without
     * "apiVersion" leaves it null, while the builder starts it at V1_0.
     */
    private final APIVersion apiVersion;
    /**
     * The first of six fetch flags; the other five are boxed in the constructor so that a missing
     * key can pick a default, while this one is primitive and comes out false when absent.
     */
    private final boolean fetchGroupMemberships;
    private final boolean fetchSecurityGroups;
    private final boolean fetchMailEnabledSecurityGroups;
    private final boolean fetchDistributionGroups;
    private final boolean fetchOffice365GroupsSecurityEnabled;
    private final boolean fetchOffice365GroupsNonSecurityEnabled;

    private final String refreshToken;

    /**
     * Each constant carries the string that getUrlPart returns, for example BETA gives "beta".
     */
    enum APIVersion {
        V1_0("v1.0"), BETA("beta");
        private final String urlPart;
        APIVersion(String urlPart) {
            this.urlPart = urlPart;
        }

        public String getUrlPart() {
            return urlPart;
        }
    }

    /**
     * Filled once in the static block and returned by readDefaultUserAttributeMapping; every
     * caller receives this same list instance.
     */
    private static final List<AttributeMapping> DEFAULT_MAPPING = new ArrayList<>();

    static {
        DEFAULT_MAPPING.add(new AttributeMapping("ATTR_EMAIL", "userPrincipalName"));
        DEFAULT_MAPPING.add(new AttributeMapping("ATTR_FULLNAME", "displayName"));
        DEFAULT_MAPPING.add(new AttributeMapping("ATTR_NAME", "userPrincipalName"));
        DEFAULT_MAPPING.add(new AttributeMapping(DEFAULT_FIND_BY_ATTRIBUTE_NAME, "id"));
    }

    /**
     * Jackson calls this constructor when reading stored JSON, and the builder's doBuild calls it
     * as well, so the null defaults below apply to both paths.
     */
    @JsonCreator
    AzureConnectorConfiguration(
            @JsonProperty("name") final String name,
            @JsonProperty("directoryId") final long directoryId,
            @JsonProperty("cleanupBehaviour") final CleanupUsersWithOlderTimestampFunction.CleanupBehaviour cleanupBehaviour,
            @JsonProperty("userAttributeMapping") final List<AttributeMapping> userAttributeMapping,
            @JsonProperty("groupAttribute") final String groupAttribute,
            @JsonProperty("groupTransformations") final List<RegexAndReplacement> groupTransformations,
            @JsonProperty("dropUnmatchedGroups") final boolean dropUnmatchedGroups,
            @JsonProperty("requiredGroups") final List<String> requiredGroups,
            @JsonProperty("copyBehaviour") final AtlasUserAdapter.CopyBehaviour copyBehaviour,
            @JsonProperty("groupsToAssignAlways") final List<String> groupsToAssignAlways,
            @JsonProperty("groupsToAssignNever") final List<String> groupsToAssignNever,
            @JsonProperty("groupsToAssignFilter") final List<String> groupsToAssignFilter,
            @JsonProperty("groupsToKeep") final List<String> groupsToKeep,
            @JsonProperty("cronExpression") final String cronExpression, @JsonProperty("findByAttributeName") final String findByAttributeName,
            @JsonProperty("scheduled") final boolean scheduled,
            @JsonProperty("clientId") final String clientId, @JsonProperty("clientSecret") final String clientSecret,
            @JsonProperty("apiVersion") final APIVersion apiVersion, @JsonProperty("directoryTenantId") final String directoryTenantId, @JsonProperty("fetchGroupMemberships") final boolean fetchGroupMemberships,
            @JsonProperty("fetchSecurityGroups") final Boolean fetchSecurityGroups, @JsonProperty("fetchMailEnabledSecurityGroups") final Boolean fetchMailEnabledSecurityGroups,
            @JsonProperty("fetchDistributionGroups") final Boolean fetchDistributionGroups, @JsonProperty("fetchOffice365GroupsSecurityEnabled") final Boolean fetchOffice365GroupsSecurityEnabled,
            @JsonProperty("fetchEnabledOffice365GroupsNonSecurityEnabled") final Boolean fetchOffice365GroupsNonSecurityEnabled, @JsonProperty("refreshToken") final String refreshToken,
            @JsonProperty("azureEndpoint") final String azureEndpoint, @JsonProperty("graphEndpoint") final String graphEndpoint,
            @JsonProperty("connectTimeout") final Integer connectTimeout, @JsonProperty("readTimeout") final Integer readTimeout
    ) {
        // Hands all shared and OAuth settings, including clientId, clientSecret and the two
        // timeouts, to the base class before the Azure fields are set.
        super(name, directoryId, cleanupBehaviour, userAttributeMapping, groupAttribute, groupTransformations, dropUnmatchedGroups,
                requiredGroups, copyBehaviour, groupsToAssignAlways, groupsToAssignNever,
                groupsToAssignFilter, groupsToKeep, cronExpression, findByAttributeName, scheduled,
                clientId, clientSecret, connectTimeout, readTimeout);
        // Only null triggers the default; an empty string or any other value is kept as given.
        this.azureEndpoint = azureEndpoint==null ? "https://login.microsoftonline.com" : azureEndpoint;
        this.graphEndpoint = graphEndpoint==null ? "https://graph.microsoft.com" : graphEndpoint;
        this.directoryTenantId = directoryTenantId;
        this.apiVersion = apiVersion;
        this.fetchGroupMemberships = fetchGroupMemberships;
        // The parameter is a Boolean so that a missing key (null) differs from an explicit false;
        // for example, a null security-group flag becomes true, while a null distribution-group
        // flag becomes false.
        this.fetchSecurityGroups = fetchSecurityGroups==null? Boolean.TRUE : fetchSecurityGroups;
        this.fetchMailEnabledSecurityGroups = fetchMailEnabledSecurityGroups==null? Boolean.TRUE : fetchMailEnabledSecurityGroups;
        this.fetchOffice365GroupsSecurityEnabled = fetchOffice365GroupsSecurityEnabled==null ? Boolean.TRUE : fetchOffice365GroupsSecurityEnabled;
        // Its JSON key is "fetchEnabledOffice365GroupsNonSecurityEnabled", which differs from the
        // getter name.
        this.fetchOffice365GroupsNonSecurityEnabled = fetchOffice365GroupsNonSecurityEnabled==null ? Boolean.FALSE : fetchOffice365GroupsNonSecurityEnabled;
        this.fetchDistributionGroups = fetchDistributionGroups==null ? Boolean.FALSE : fetchDistributionGroups;
        // Stored as given; this is the only way the field is set, because the builder always
        // passes null here.
        this.refreshToken = refreshToken;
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

    public String getAzureEndpoint() {
        return azureEndpoint;
    }

    public String getGraphEndpoint() {
        return graphEndpoint;
    }

    public String getDirectoryTenantId() {
        return directoryTenantId;
    }

    public APIVersion getApiVersion() {
        return apiVersion;
    }

    public boolean isFetchGroupMemberships() {
        return fetchGroupMemberships;
    }

    public boolean isFetchSecurityGroups() {
        return fetchSecurityGroups;
    }

    public boolean isFetchMailEnabledSecurityGroups() {
        return fetchMailEnabledSecurityGroups;
    }

    public boolean isFetchDistributionGroups() {
        return fetchDistributionGroups;
    }

    public boolean isFetchOffice365GroupsSecurityEnabled() {
        return fetchOffice365GroupsSecurityEnabled;
    }

    public boolean isFetchOffice365GroupsNonSecurityEnabled() {
        return fetchOffice365GroupsNonSecurityEnabled;
    }

    @JsonIgnore
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Copies the base fields through initBuilder, then copies the Azure fields. The fetch flags
     * pass as already-resolved primitives, so the defaults stay fixed in the copy. The refresh
     * token is not copied, so an instance built from this builder has a null refresh token.
     */
    @Override
    public AzureConnectorConfigurationBuilder builder() {
        final AzureConnectorConfigurationBuilder builder = new AzureConnectorConfigurationBuilder();
        super.initBuilder(builder);
        builder
                .azureEndpoint(azureEndpoint)
                .graphEndpoint(graphEndpoint)
                .apiVersion(apiVersion)
                .directoryTenantId(directoryTenantId)
                .fetchGroupMemberships(fetchGroupMemberships)
                .fetchSecurityGroups(fetchSecurityGroups)
                .fetchMailEnabledSecurityGroups(fetchMailEnabledSecurityGroups)
                .fetchOffice365GroupsSecurityEnabled(fetchOffice365GroupsSecurityEnabled)
                .fetchOffice365GroupsNonSecurityEnabled(fetchOffice365GroupsNonSecurityEnabled)
                .fetchDistributionGroups(fetchDistributionGroups);
        return builder;
    }

    /**
     * Builds a new instance rather than changing this one, because all fields are final. The copy
     * has the client secret replaced by a placeholder string and, through builder(), a null
     * refresh token.
     */
    @Override
    public AzureConnectorConfiguration sanitize() {
        final AzureConnectorConfigurationBuilder builder = this.builder();
        builder.clientSecret("<<SENSITIVE DATA REMOVED>>");
        return builder.build();
    }
}
