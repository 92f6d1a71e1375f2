/*
 * Holds the editable Okta connector settings on top of the shared HTTP settings, along with the
 * default attribute mappings and the connector class these settings belong to. A static block
 * fills a class-wide list of default mappings once, and each request for defaults hands out a
 * fresh copy of that list. The copy constructor reads every Okta value through the interface, and
 * sanitize uses it to return a copy whose API token is masked. The setters for the domain and the
 * token ignore null and keep the current value, so those getters never return null. Jackson skips
 * any JSON properties this class does not declare.
 */
package de.priritor.usersync.builtin.okta;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.spi.AbstractHTTPConnectorConfigurationImpl;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the mutable configuration bean. It contains the config data of each instance of the
 * {@link OktaConnector}.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class OktaConnectorConfigurationImpl extends AbstractHTTPConnectorConfigurationImpl
        implements OktaConnectorConfiguration {

    @Nonnull
    private String oktaDomain = "";
    @Nonnull
    private String apiToken = "";
    /**
     * The default of 70 passes the factory check, which rejects only values below 0.
     */
    private int rateLimitThreshold = 70;
    /**
     * By default, 200 user entries are loaded per page.
     */
    private int pageSize = 200;

    /**
     * Matches the target name of the id mapping in the static block, so the two always agree.
     */
    private static final String DEFAULT_FIND_BY_ATTRIBUTE_NAME = "okta_ID";

    private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();

    /**
     * Public so the factory's version-2 migration can add this rule to older configurations. The
     * Groovy expression is true unless status is one of the two listed values: a status of
     * SUSPENDED gives false, and any other value, such as ACTIVE, gives true.
     */
    public static final AttributeTransformationConfig ACTIVE_TRANSFORMATION =
            new AttributeTransformationConfig(Source.createGroovy("status !in [\"STAGED\",\"SUSPENDED\"]"),
                    new Target(Target.Type.SYSTEM, "ATTR_ACTIVE"), false, true);

    static {
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("profile.login"),
                new Target(Target.Type.SYSTEM, "ATTR_NAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(
                new AttributeTransformationConfig(Source.createFieldCombiner("{profile.firstName} {profile.lastName}"),
                        new Target(Target.Type.SYSTEM, "ATTR_FULLNAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(
                new AttributeTransformationConfig(Source.createSingle("profile.email"),
                        new Target(Target.Type.SYSTEM, "ATTR_EMAIL"), false, true));
        // This is the only default mapping here whose third constructor argument is true.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("id"),
                new Target(Target.Type.CROWD, DEFAULT_FIND_BY_ATTRIBUTE_NAME), true, true));
        // GROUP_TRANSFORMATION is not declared in this class, so it is inherited from a supertype.
        DEFAULT_TRANSFORMATION_CONFIGS.add(
                GROUP_TRANSFORMATION);
        DEFAULT_TRANSFORMATION_CONFIGS.add(ACTIVE_TRANSFORMATION);
    }

    /**
     * Be aware that this is only a copy constructor that copies the information into a new instance and not
     * a reference to the same object.
     */
    public OktaConnectorConfigurationImpl(OktaConnectorConfiguration other) {
        super(other);
        setOktaDomain(other.getOktaDomain());
        setApiToken(other.getApiToken());
        setRateLimitThreshold(other.getRateLimitThreshold());
        setPageSize(other.getPageSize());
    }

    public OktaConnectorConfigurationImpl() {
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return DEFAULT_FIND_BY_ATTRIBUTE_NAME;
    }

    @Nonnull
    @Override
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        // Every call returns a new list, so a caller that adds or removes entries does not change
        // the defaults for other instances.
        return new ArrayList<>(DEFAULT_TRANSFORMATION_CONFIGS);
    }

    @Nonnull
    @Override
    public OktaConnectorConfiguration sanitize() {
        // Only the copy is masked; this instance keeps its real token.
        OktaConnectorConfigurationImpl copy = new OktaConnectorConfigurationImpl(this);
        copy.setApiToken("<<SENSITIVE DATA REMOVED>>");
        return copy;
    }

    @Nonnull
    @Override
    public String getOktaDomain() {
        return oktaDomain;
    }

    public void setOktaDomain(String oktaDomain) {
        // A null argument leaves the previous value in place instead of clearing it, so a fresh
        // instance given null keeps its empty default.
        if (oktaDomain != null) {
            this.oktaDomain = oktaDomain;
        }
    }

    @Nonnull
    @Override
    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(String apiToken) {
        // Null is ignored, as it is for the domain. An empty string is stored as is, and the
        // factory's validate then rejects it.
        if (apiToken != null) {
            this.apiToken = apiToken;
        }
    }

    @Override
    public int getRateLimitThreshold() {
        return rateLimitThreshold;
    }

    public void setRateLimitThreshold(int rateLimitThreshold) {
        // No range check is done here; the factory's validate is the only place that catches
        // negative values.
        this.rateLimitThreshold = rateLimitThreshold;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        return OktaConnector.class;
    }
}
