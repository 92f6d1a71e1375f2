/*
 * Holds the test connector settings with their defaults, and supplies the default attribute
 * mappings and the lookup attribute used by the connector. Test data travels as raw JSON: on input
 * any JSON value is turned into its text and stored, and on output that text is written back
 * unquoted as JSON. Unknown JSON properties are ignored on reading.
 */
package de.priritor.usersync.builtin.testconnector;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.spi.AbstractConnectorConfigurationImpl;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestConnectorConfigurationImpl extends AbstractConnectorConfigurationImpl implements TestConnectorConfiguration {
    /**
     * The defaults give count 10, groupCount 5, domain example.com and no pacing.
     */
    @Nonnull
    private String emailDomain = "example.com";
    private long minimalTimePerUser = 0;
    private int count = 10;
    private int groupCount = 5;
    /**
     * Null until set; the connector treats null, empty or "null" as a request to generate users.
     */
    private String testData;

    // Attribute names:
    static final String ATT_EMAIL = "EMAIL";
    /**
     * Record keys of the test users; findUser matches identifiers against USERID and Unique_ID.
     */
    static final String ATT_USERID = "USERID";
    static final String ATT_FULLNAME = "FULLNAME";
    public static final String ATT_UID = "Unique_ID";

    private static final String DEFAULT_FIND_BY_ATTRIBUTE_NAME = ATT_UID;
    private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS;

    static {
        DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle(TestConnectorConfigurationImpl.ATT_USERID), new Target(Target.Type.SYSTEM, "ATTR_NAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle(TestConnectorConfigurationImpl.ATT_EMAIL), new Target(Target.Type.SYSTEM, "ATTR_EMAIL"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle(TestConnectorConfigurationImpl.ATT_FULLNAME), new Target(Target.Type.SYSTEM, "ATTR_FULLNAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("GROUPS"), new Target(Target.Type.SYSTEM, "ATTR_GROUPS"), false, true));
        // The only mapping with a CROWD target and a true first flag; it maps Unique_ID under the
        // same name.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle(TestConnectorConfigurationImpl.ATT_UID), new Target(Target.Type.CROWD, TestConnectorConfigurationImpl.ATT_UID), true, true));
        // Uses a Groovy source that evaluates to true, so ATTR_ACTIVE gets the same value for
        // every user.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createGroovy("true"), new Target(Target.Type.SYSTEM, "ATTR_ACTIVE"), false, true));
    }

    public TestConnectorConfigurationImpl() {
        super();
    }

    /**
     * Copy constructor; setEmailDomain keeps the default when the other domain is null, while test
     * data is copied as is.
     */
    public TestConnectorConfigurationImpl(@Nonnull TestConnectorConfiguration other) {
        super(other);
        setEmailDomain(other.getEmailDomain());
        setMinimalTimePerUser(other.getMinimalTimePerUser());
        setCount(other.getCount());
        setGroupCount(other.getGroupCount());
        this.testData = other.getTestData();
    }

    @Nonnull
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

    @Nullable
    @JsonRawValue
    public String getTestData() {
        return testData;
    }

    /**
     * Jackson binds the testData property here, so any JSON value is accepted and kept as its
     * compact text; a JSON null arrives as a NullNode whose text is "null", which loadTestData
     * treats as no data.
     */
    public void setTestData(JsonNode testData) {
        setTestDataString(testData.toString());
    }

    @JsonIgnore
    public void setTestDataString(String testData) {
            this.testData=testData;

    }

    @Nonnull
    @Override
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        // Returns the shared static list itself, not a copy, so every caller gets the same
        // instance.
        return DEFAULT_TRANSFORMATION_CONFIGS;
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        // Unique_ID, one of the two keys that findUser matches identifiers against.
        return DEFAULT_FIND_BY_ATTRIBUTE_NAME;
    }

    public void setEmailDomain(String emailDomain) {
        // A null is ignored, so the domain keeps its previous or default value.
        if (emailDomain != null) {
            this.emailDomain = emailDomain;
        }
    }

    public void setMinimalTimePerUser(long minimalTimePerUser) {
        this.minimalTimePerUser = minimalTimePerUser;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    @Nonnull
    @Override
    public TestConnectorConfiguration sanitize() {
        // Returns the same instance unchanged.
        return this;
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        // Names TestConnector as the connector class for this configuration.
        return TestConnector.class;
    }
}
