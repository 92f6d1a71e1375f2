/*
 * Holds the connector's settings as an immutable object that Jackson builds through the annotated
 * constructor, ignoring JSON properties it does not know. To the inherited OAuth settings it adds
 * a base URL, a rate-limit threshold and three switches that choose which user fields turn into
 * groups. builder() copies every value into a OneLoginConnectorConfigurationBuilder, which is how
 * changed copies such as sanitize are produced. The clientId and legacy clientID keys are both
 * accepted and merged by migrateClientId.
 */
package de.priritor.usersync.builtin.onelogin;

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
public class OneLoginConnectorConfiguration extends AbstractOauthConnectorConfiguration {
    private final String baseUrl;
    private final int rateLimitThreshold;
    private final boolean useGroupAsGroup;
    private final boolean useMemberOfAsGroup;
    private final boolean useRolesAsGroup;
    private static final String DEFAULT_FIND_BY_ATTRIBUTE_NAME = "onelogin_ID";
    /**
     * Filled once in the static block, and the same list instance is returned to every caller of
     * readDefaultUserAttributeMapping.
     */
    private static final List<AttributeMapping> DEFAULT_MAPPING = new ArrayList<>();

    static {
        DEFAULT_MAPPING.add(new AttributeMapping("ATTR_EMAIL", "email"));
        // A template: the full name is built from the firstname and lastname fields, separated by
        // a space.
        DEFAULT_MAPPING.add(new AttributeMapping("ATTR_FULLNAME", "{firstname} {lastname}"));
        DEFAULT_MAPPING.add(new AttributeMapping("ATTR_NAME", "username"));
        // Maps the remote id field to the find-by attribute, so that users are matched by that id
        // by default.
        DEFAULT_MAPPING.add(new AttributeMapping(DEFAULT_FIND_BY_ATTRIBUTE_NAME, "id"));
    }

    /**
     * The baseUrl given here is stored as is, and only the builder removes a trailing slash. Both
     * client id spellings are passed to migrateClientId, which yields the one id given to the base
     * class.
     */
    @JsonCreator
    public OneLoginConnectorConfiguration(@JsonProperty("name") String name,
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
            @JsonProperty("baseUrl") String baseUrl, @JsonProperty("scheduled") boolean scheduled,
            @JsonProperty("clientId") String clientId,
            @JsonProperty("clientID") String clientIdLegacy,
            @JsonProperty("clientSecret") String clientSecret,
            @JsonProperty("rateLimitThreshold") int rateLimitThreshold,
            @JsonProperty("useGroupAsGroup") boolean useGroupAsGroup,
            @JsonProperty("useMemberOfAsGroup") boolean useMemberOfAsGroup,
            @JsonProperty("useRolesAsGroup") boolean useRolesAsGroup,
            @JsonProperty("connectTimeout") Integer connectTimeout,
            @JsonProperty("readTimeout") Integer readTimeout) {
        super(name, directoryId, cleanupBehaviour, userAttributeMapping,
                groupAttribute, groupTransformations, dropUnmatchedGroups, requiredGroups,
                copyBehaviour, groupsToAssignAlways, groupsToAssignNever, groupsToAssignFilter,
                groupsToKeep, cronExpression, findByAttributeName, scheduled,
                migrateClientId(clientId, clientIdLegacy), clientSecret, connectTimeout, readTimeout);
        this.baseUrl = baseUrl;
        this.rateLimitThreshold = rateLimitThreshold;
        this.useGroupAsGroup = useGroupAsGroup;
        this.useMemberOfAsGroup = useMemberOfAsGroup;
        this.useRolesAsGroup = useRolesAsGroup;
    }

    @Nonnull
    @Override
    public OneLoginConnectorConfigurationBuilder builder() {
        // Inherited settings are set by initBuilder, then this class's own fields are added.
        // Because baseUrl goes through the builder's setter, a copy made this way loses a trailing
        // slash.
        OneLoginConnectorConfigurationBuilder builder = new OneLoginConnectorConfigurationBuilder();
        initBuilder(builder);
        builder.baseUrl(this.baseUrl);
        builder.rateLimitThreshold(this.rateLimitThreshold);
        builder.useGroupAsGroup(this.useGroupAsGroup);
        builder.useMemberOfAsGroup(this.useMemberOfAsGroup);
        builder.useRolesAsGroup(this.useRolesAsGroup);
        return builder;
    }

    @Override
    public OneLoginConnectorConfiguration sanitize() {
        OneLoginConnectorConfigurationBuilder builder = builder();
        // Returns a new copy with the client secret replaced by a placeholder, and leaves this
        // instance unchanged.
        builder.clientSecret("<<SENSITIVE DATA REMOVED>>");
        return builder.build();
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

    public int getRateLimitThreshold() {
        return this.rateLimitThreshold;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public boolean isUseGroupAsGroup() {
        return this.useGroupAsGroup;
    }

    public boolean isUseMemberOfAsGroup() {
        return this.useMemberOfAsGroup;
    }

    public boolean isUseRolesAsGroup() {
        return this.useRolesAsGroup;
    }
}
