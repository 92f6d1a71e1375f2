/*
 * Holds the immutable settings of the test connector, deserialized from JSON through the annotated
 * constructor with unknown properties ignored. On top of the base connector settings it adds the
 * email domain, the minimal milliseconds per user, the number of users per run and the size of the
 * group pool. It also defines the attribute keys that TestConnector fills and a default mapping
 * from directory attributes to those keys. builder() copies every setting back into a
 * TestConnectorConfigurationBuilder, which sanitize uses to produce an equal copy.
 */
package de.priritor.usersync.builtin.testconnector;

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
public class TestConnectorConfiguration extends AbstractConnectorConfiguration {
    /**
     * Domain appended after "@" to every generated username.
     */
    private final String emailDomain;
    /**
     * Milliseconds each generated user should take at least; compared with a millisecond duration
     * in doSync.
     */
    private final long minimalTimePerUser;
    /**
     * Number of users generated per run.
     */
    private final int count;
    /**
     * Number of names in the group pool each user draws from.
     */
    private final int groupCount;
    /**
     * Keys under which TestConnector stores generated values and under which its attribute labels
     * are published; ATT_UID is the only one that contains a space.
     */
    static final String ATT_EMAIL = "EMAIL";
    static final String ATT_GROUPS = "GROUPS";
    static final String ATT_USERID = "USERID";
    static final String ATT_FULLNAME = "FULLNAME";
    static final String ATT_UID = "Unique ID";
    static final String ATT_1 = "ATTRIB1";
    static final String ATT_2 = "ATTRIB2";
    static final String ATT_3 = "ATTRIB3";

    /**
     * Maps directory attributes to connector keys; ATTR_NAME is filled from USERID, which matches
     * the lookup TestConnector uses to detect taken usernames, and GROUPS has no entry because
     * groups are applied separately. The same list instance is returned to every caller.
     */
    private static final List<AttributeMapping> DEFAULT_MAPPING = new ArrayList<>();
    static {
        DEFAULT_MAPPING.add(new AttributeMapping("Testconnector_ID", ATT_UID));
        DEFAULT_MAPPING.add(new AttributeMapping("ATTR_EMAIL", ATT_EMAIL));
        DEFAULT_MAPPING.add(new AttributeMapping("ATTR_NAME", ATT_USERID));
        DEFAULT_MAPPING.add(new AttributeMapping("ATTR_FULLNAME", ATT_FULLNAME));
        DEFAULT_MAPPING.add(new AttributeMapping("ATTRIB1", ATT_1));
        DEFAULT_MAPPING.add(new AttributeMapping("ATTRIB2", ATT_2));
        DEFAULT_MAPPING.add(new AttributeMapping("ATTRIB3", ATT_3));
    }

    /**
     * Names the attribute filled from ATT_UID, which holds a fresh random UUID for each generated
     * user.
     */
    private static final String DEFAULT_FIND_BY_ATTRIBUTE_NAME = "Testconnector_ID";

    /**
     * Every property is passed in by its JSON name; the first sixteen go straight to the base
     * class and the last four are stored here.
     */
    @JsonCreator
    public TestConnectorConfiguration(@JsonProperty("name") String name,
                                      @JsonProperty("directoryId") long directoryId,
                                      @JsonProperty("cleanupBehaviour") CleanupUsersWithOlderTimestampFunction.CleanupBehaviour cleanupBehaviour,
                                      @JsonProperty("userAttributeMapping") List<AttributeMapping> userAttributeMapping,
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
                                      @JsonProperty("emailDomain") String emailDomain,
                                      @JsonProperty("minimalTimePerUser") long minimalTimePerUser,
                                      @JsonProperty("count") int count,
                                      @JsonProperty("groupCount") int groupCount) {
        super(name, directoryId, cleanupBehaviour, userAttributeMapping, groupAttribute, groupTransformations,
                dropUnmatchedGroups, requiredGroups, copyBehaviour, groupsToAssignAlways, groupsToAssignNever, groupsToAssignFilter, groupsToKeep, cronExpression, findByAttributeName,
                scheduled);
        this.emailDomain = emailDomain;
        this.minimalTimePerUser = minimalTimePerUser;
        this.count = count;
        this.groupCount = groupCount;
    }

    public String getEmailDomain() {
        return emailDomain;
    }

    public long getMinimalTimePerUser() {
        return minimalTimePerUser;
    }

    public int getCount() {
        return count;
    }

    public int getGroupCount() {
        return groupCount;
    }

    /**
     * Used when a configuration supplies no mapping of its own.
     */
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

    /**
     * initBuilder copies the base settings and the four calls after it copy the test-specific
     * ones, so building the result gives a configuration with the same values.
     */
    @Override
    public TestConnectorConfigurationBuilder builder() {
        TestConnectorConfigurationBuilder builder = new TestConnectorConfigurationBuilder();
        initBuilder(builder);
        builder.minimalTimePerUser(minimalTimePerUser);
        builder.count(count);
        builder.groupCount(groupCount);
        builder.emailDomain(emailDomain);
        return builder;
    }

    @Override
    public TestConnectorConfiguration sanitize() {
        // Rebuilding through the builder yields a new instance with every setting unchanged.
        TestConnectorConfigurationBuilder builder = builder();
        // Nothing to be removed
        return builder.build();
    }
}
