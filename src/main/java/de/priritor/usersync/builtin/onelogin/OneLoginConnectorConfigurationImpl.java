/*
 * Holds the OneLogin connector's settings as a Jackson-bound bean on top of the shared OAuth
 * configuration, and supplies the attribute mappings and lookup attribute a new connector starts
 * with. The copy constructor lets the base class copy its own fields, then copies each field here
 * through its setter, so a copy also passes through the base URL normalization. sanitize builds
 * such a copy and masks only the client secret. The defaults are static constants shared by every
 * instance.
 */
package de.priritor.usersync.builtin.onelogin;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.priritor.commons.util.Elvis;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.spi.AbstractOAuthConnectorConfiguration;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Settings for the OneLogin connector: the API base URL (US region by default), which of group_id, member_of and
 * role_id give a user's groups (member_of only by default), and the rate limit a sync needs left before it starts
 * (0, no check, by default).
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class OneLoginConnectorConfigurationImpl extends AbstractOAuthConnectorConfiguration implements OneLoginConnectorConfiguration {

    /**
     * Package-private so other classes of this package can read it; the first default mapping
     * writes the backend id into this Crowd attribute.
     */
    static final String DEFAULT_FIND_BY_ATTRIBUTE_NAME = OneLoginConnector.ONELOGIN_ATTRIBUTE_ID;
    private static final String DEFAULT_BASE_URL = "https://api.us.onelogin.com";
    /**
     * Filled once by the static block below and then handed out as this very list, not a copy, by
     * createDefaultAttributeTransformationConfigs.
     */
    private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();

    static {
        // Only this first mapping targets a Crowd attribute rather than a system one, and only it
        // has its first flag set.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("id"), new Target(Target.Type.CROWD, DEFAULT_FIND_BY_ATTRIBUTE_NAME), true, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("username"), new Target(Target.Type.SYSTEM, "ATTR_NAME"), false, true));
        // The template combines two source fields into one value, so firstname "Ada" and lastname
        // "Lovelace" give the full name "Ada Lovelace".
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createFieldCombiner("{firstname} {lastname}"), new Target(Target.Type.SYSTEM, "ATTR_FULLNAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("email"), new Target(Target.Type.SYSTEM, "ATTR_EMAIL"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(GROUP_TRANSFORMATION);
    }

    /**
     * Never null: the setter turns a null argument into an empty string before storing it.
     */
    @Nonnull
    private String baseUrl = DEFAULT_BASE_URL;
    private boolean useGroupAsGroup = false;
    private boolean useMemberOfAsGroup = true;
    private boolean useRolesAsGroup = false;
    private int minRemainingRateLimit = 0;

    public OneLoginConnectorConfigurationImpl() {
    }

    /**
     * Goes through the setters rather than the fields, so a base URL copied from another
     * implementation also loses its trailing slash here.
     */
    public OneLoginConnectorConfigurationImpl(OneLoginConnectorConfiguration other) {
        super(other);
        setBaseUrl(other.getBaseUrl());
        setUseGroupAsGroup(other.isUseGroupAsGroup());
        setUseMemberOfAsGroup(other.isUseMemberOfAsGroup());
        setUseRolesAsGroup(other.isUseRolesAsGroup());
        setMinRemainingRateLimit(other.getMinRemainingRateLimit());
    }

    @Nonnull
    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * A trailing slash is cut off, since the connector appends paths starting with one.
     */
    public void setBaseUrl(@Nullable String baseUrl) {
        String value = Elvis.ifNull(baseUrl, "");
        this.baseUrl = value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    @Override
    public boolean isUseGroupAsGroup() {
        return useGroupAsGroup;
    }

    public void setUseGroupAsGroup(boolean useGroupAsGroup) {
        this.useGroupAsGroup = useGroupAsGroup;
    }

    @Override
    public boolean isUseMemberOfAsGroup() {
        return useMemberOfAsGroup;
    }

    public void setUseMemberOfAsGroup(boolean useMemberOfAsGroup) {
        this.useMemberOfAsGroup = useMemberOfAsGroup;
    }

    @Override
    public boolean isUseRolesAsGroup() {
        return useRolesAsGroup;
    }

    public void setUseRolesAsGroup(boolean useRolesAsGroup) {
        this.useRolesAsGroup = useRolesAsGroup;
    }

    @Override
    public int getMinRemainingRateLimit() {
        return minRemainingRateLimit;
    }

    public void setMinRemainingRateLimit(int minRemainingRateLimit) {
        this.minRemainingRateLimit = minRemainingRateLimit;
    }

    @Nonnull
    @Override
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        // The same list instance is returned on every call.
        return DEFAULT_TRANSFORMATION_CONFIGS;
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return DEFAULT_FIND_BY_ATTRIBUTE_NAME;
    }

    @Nonnull
    @Override
    public ConnectorConfiguration sanitize() {
        // A copy is masked so this instance keeps its real secret for token requests.
        final OneLoginConnectorConfigurationImpl ret = new OneLoginConnectorConfigurationImpl(this);
        // The placeholder replaces the secret whatever it was, even when none was set.
        ret.setClientSecret("<<SENSITIVE DATA REMOVED>>");
        return ret;
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        return OneLoginConnector.class;
    }
}
