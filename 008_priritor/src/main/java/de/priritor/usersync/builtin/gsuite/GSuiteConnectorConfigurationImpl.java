/*
 * Configuration for the Google Cloud Identity connector, adding domain, customer id, batch size
 * and a profile-picture flag to the inherited OAuth settings. A static list of default attribute
 * mappings is built once when the class loads and handed out to callers. The copy constructor
 * duplicates every field and is what sanitize uses to make a copy whose client secret is masked.
 * tellConnectorClass ties this configuration type to GSuiteConnector.
 */
package de.priritor.usersync.builtin.gsuite;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.spi.AbstractOAuthConnectorConfiguration;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the configuration of the Google Cloud Identity connector.
 */
public class GSuiteConnectorConfigurationImpl extends AbstractOAuthConnectorConfiguration implements GSuiteConnectorConfiguration {
    /**
     * The id mapping below writes to a Crowd attribute of this name, so the default lookup
     * attribute and that mapping always refer to the same value.
     */
    private static final String DEFAULT_FIND_BY_ATTRIBUTE_NAME = "gsuite_ID";
    /**
     * Built once in the static block and returned as the same instance on every call to
     * createDefaultAttributeTransformationConfigs, so all callers share this one list.
     */
    private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();

    /**
     * Derives the active flag by negating the suspended value. For example, "true" gives false
     * (inactive), while "false", or any text other than "true" in any letter case, gives true.
     * Package-visible so the factory's version 2 migration can add the same mapping.
     */
    static final AttributeTransformationConfig ACTIVE_TRANSFORMATION = new AttributeTransformationConfig(
        Source.createGroovy("!Boolean.parseBoolean(suspended.getData())"),
        new Target(Target.Type.SYSTEM, "ATTR_ACTIVE"),
        false,
        true);

    static {
        // Static initializers run in textual order, so ACTIVE_TRANSFORMATION must stay declared
        // above this block; otherwise a null would be added to the list. The id mapping is the
        // only entry whose third argument is true.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(
                Source.createSingle("id"),
                new Target(Target.Type.CROWD, DEFAULT_FIND_BY_ATTRIBUTE_NAME),
                true,
                true));
        // primaryEmail feeds both ATTR_NAME and ATTR_EMAIL, so by default the username and the
        // email address are the same value.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(
                Source.createSingle("primaryEmail"),
                new Target(Target.Type.SYSTEM, "ATTR_NAME"),
                false,
                true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(
                Source.createSingle("name.fullName"),
                new Target(Target.Type.SYSTEM, "ATTR_FULLNAME"),
                false,
                true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(
                Source.createSingle("primaryEmail"),
                new Target(Target.Type.SYSTEM, "ATTR_EMAIL"),
                false,
                true));
        // Uses the two-argument constructor, unlike the other entries, so this mapping takes that
        // constructor's defaults for the two flags.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(
                Source.createSingle("orgUnitPath"),
                new Target(Target.Type.CROWD, "orgUnitPath")));
        DEFAULT_TRANSFORMATION_CONFIGS.add(ACTIVE_TRANSFORMATION);
        DEFAULT_TRANSFORMATION_CONFIGS.add(GROUP_TRANSFORMATION);
    }

    @Nullable private String domain;
    /**
     * Pre-filled for new configurations; a copied configuration takes the other's value instead,
     * even when that value is null.
     */
    @Nullable private String customerId = "my_customer";
    /**
     * The setter applies no range check, so zero or negative values are stored as given.
     */
    private int batchSize = 100;
    private boolean isFetchProfilePicture = false;

    /**
     * Base fields are copied by the superclass; the four connector-specific fields are then copied
     * through their setters, so any new field must also be added here or copies will silently fall
     * back to defaults.
     */
    public GSuiteConnectorConfigurationImpl(GSuiteConnectorConfiguration other) {
        super(other);
        this.setDomain(other.getDomain());
        this.setCustomerId(other.getCustomerId());
        this.setBatchSize(other.getBatchSize());
        this.setFetchProfilePicture(other.isFetchProfilePicture());
    }

    public GSuiteConnectorConfigurationImpl() {
        super();
    }

    @Nullable
    @Override
    public String getDomain() {
        return domain;
    }

    public void setDomain(@Nullable String domain) {
        this.domain = domain;
    }

    @Nullable
    @Override
    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(@Nullable String customerId) {
        this.customerId = customerId;
    }

    @Override
    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    @Nonnull
    @Override
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        return DEFAULT_TRANSFORMATION_CONFIGS;
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return DEFAULT_FIND_BY_ATTRIBUTE_NAME;
    }

    /**
     * Works on a copy so the live configuration keeps its real client secret, and only the
     * returned object carries the placeholder.
     */
    @Nonnull
    @Override
    public GSuiteConnectorConfiguration sanitize() {
        GSuiteConnectorConfigurationImpl sanitizedConfig = new GSuiteConnectorConfigurationImpl(this);
        sanitizedConfig.setClientSecret("<<SENSITIVE DATA REMOVED>>");
        return sanitizedConfig;
    }

    /**
     * Must name the same class as the factory's getConnectorClass, so a stored configuration
     * resolves to the matching connector.
     */
    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        return GSuiteConnector.class;
    }

    @Override
    public boolean isFetchProfilePicture() {
        return isFetchProfilePicture;
    }

    public void setFetchProfilePicture(boolean fetchProfilePicture) {
        isFetchProfilePicture = fetchProfilePicture;
    }
}
