/*
 * Holds the Keycloak connector's settings (base URL, realm and page size) on top of the shared
 * OAuth settings, and is created either by Jackson from stored JSON or by
 * KeycloakConnectorConfigurationBuilder. It also supplies the default attribute mapping, whose
 * source keys are KeycloakConnector's attribute names. builder() copies an instance back into a
 * builder, which sanitize uses to produce a copy without the client secret.
 */
package de.priritor.usersync.builtin.keycloak;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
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

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeycloakConnectorConfiguration extends AbstractOauthConnectorConfiguration {
    private static final String DEFAULT_FIND_BY_ATTRIBUTE_NAME = "keycloak_ID";

    private final String baseUrl;
    private final String realm;
    /**
     * This is the page size for both the user requests and the group requests; KeycloakConnector
     * stops paging at the first page shorter than this value.
     */
    private final int batchSize;

    /**
     * Jackson and the builder both create instances through this constructor. The builder always
     * passes null for the legacy clientID.
     */
    @JsonCreator
    protected KeycloakConnectorConfiguration(@JsonProperty("name") String name,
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
                                             @JsonProperty("clientId") String clientId,
                                             @JsonProperty("clientID") String clientIdLegacy,
                                             @JsonProperty("clientSecret") String clientSecret,
                                             @JsonProperty("baseUrl") String baseUrl,
                                             @JsonProperty("realm") String realm,
                                             @JsonProperty("batchSize") int batchSize,
                                             @JsonProperty("connectTimeout") Integer connectTimeout,
                                             @JsonProperty("readTimeout") Integer readTimeout) {
        // Both the clientId and clientID values go to migrateClientId, and its result becomes the
        // single client id held by the superclass.
        super(name, directoryId, cleanupBehaviour, userAttributeMapping, groupAttribute, groupTransformations, dropUnmatchedGroups, requiredGroups,
                copyBehaviour, groupsToAssignAlways, groupsToAssignNever, groupsToAssignFilter, groupsToKeep, cronExpression,
                findByAttributeName, scheduled, migrateClientId(clientId, clientIdLegacy), clientSecret, connectTimeout, readTimeout);
        this.baseUrl = baseUrl;
        this.realm = realm;
        this.batchSize = batchSize;
    }

    @Nonnull
    @Override
    public List<AttributeMapping> readDefaultUserAttributeMapping() {
        // A new list is built on every call, so callers may modify it freely.
        final List<AttributeMapping> defaultMapping = new ArrayList<>();

        defaultMapping.add(new AttributeMapping("ATTR_EMAIL", KeycloakConnector.KEYCLOAK_ATTRIBUTE_EMAIL));
        // The full name is a template joining the first and last name with a space; for a user
        // named Ada Lovelace it reads "{firstName} {lastName}".
        defaultMapping.add(new AttributeMapping("ATTR_FULLNAME", String.format("{%s} {%s}",
                KeycloakConnector.KEYCLOAK_ATTRIBUTE_FIRSTNAME, KeycloakConnector.KEYCLOAK_ATTRIBUTE_LASTNAME)));
        defaultMapping.add(new AttributeMapping("ATTR_NAME", KeycloakConnector.KEYCLOAK_ATTRIBUTE_USERNAME));
        // The default find-by attribute is filled from the Keycloak user id.
        defaultMapping.add(new AttributeMapping(DEFAULT_FIND_BY_ATTRIBUTE_NAME, KeycloakConnector.KEYCLOAK_ATTRIBUTE_ID));

        return defaultMapping;
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return DEFAULT_FIND_BY_ATTRIBUTE_NAME;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getRealm() {
        return realm;
    }

    public int getBatchSize() {
        return batchSize;
    }

    @Override
    public KeycloakConnectorConfigurationBuilder builder() {
        // initBuilder copies the shared settings first; the Keycloak fields are then set, so the
        // builder holds a full copy of this configuration.
        KeycloakConnectorConfigurationBuilder builder = new KeycloakConnectorConfigurationBuilder();
        super.initBuilder(builder);
        builder.baseUrl(baseUrl);
        builder.realm(realm);
        builder.batchSize(batchSize);

        return builder;
    }

    @Override
    public KeycloakConnectorConfiguration sanitize() {
        KeycloakConnectorConfigurationBuilder builder = builder();
        // The copy carries a fixed placeholder in place of the secret; this instance keeps its own
        // secret, because a new configuration is built.
        builder.clientSecret("<<SENSITIVE DATA REMOVED>>");
        return builder.build();
    }
}
