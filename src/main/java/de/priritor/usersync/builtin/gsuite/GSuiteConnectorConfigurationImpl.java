/*
 * Holds the settings of the Google directory connector: domain, customer, page size and whether
 * profile pictures are fetched, with the OAuth settings inherited from the superclass. The copy
 * constructor copies the connector-specific fields through their setters, and sanitize uses it to
 * return a copy whose client secret is replaced. A static block fills one shared list of default
 * attribute mappings, which every instance returns.
 */
package de.priritor.usersync.builtin.gsuite;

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

public class GSuiteConnectorConfigurationImpl extends AbstractOAuthConnectorConfiguration implements GSuiteConnectorConfiguration {
    /**
     * Same value as the connector's GSUITE_ATTRIBUTE_ID; the id mapping below writes into it, and
     * it is the default find-by attribute.
     */
    private static final String DEFAULT_FIND_BY_ATTRIBUTE_NAME = "gsuite_ID";

    /**
     * Filled once in the static block and returned as this same list by every instance, so a
     * caller that modifies it changes the defaults for all configurations.
     */
    private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();
    @Nullable
    private String domain;
    @Nullable
    private String customerId = "my_customer";

    /**
     * Sent as maxResults only on the first page of each paged listing; later pages send just
     * pageToken.
     */
    private int batchSize = 100;

    private boolean isFetchProfilePicture = false;

    /**
     * Copies the four connector-specific settings after the superclass constructor; a new field
     * must be added here too, or copies made here, such as the one from sanitize, lose it.
     */
    public GSuiteConnectorConfigurationImpl(GSuiteConnectorConfiguration other) {
        super(other);

        setDomain(other.getDomain());
        setCustomerId(other.getCustomerId());
        setBatchSize(other.getBatchSize());
        setFetchProfilePicture(other.isFetchProfilePicture());
    }

    public GSuiteConnectorConfigurationImpl() {
        super();
    }

    /**
     * Active is the negation of suspended (the script variable holds the value itself). A missing
     * or non-"true" value counts as not suspended, so the user is active.
     */
    static final AttributeTransformationConfig ACTIVE_TRANSFORMATION = new AttributeTransformationConfig(Source.createGroovy("!Boolean.parseBoolean(String.valueOf(suspended))"), new Target(Target.Type.SYSTEM, "ATTR_ACTIVE"), false, true);

    static {
        // The user id feeds the find-by attribute, and primaryEmail feeds both the name and the
        // email system attributes.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("id"), new Target(Target.Type.CROWD,  DEFAULT_FIND_BY_ATTRIBUTE_NAME), true, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("primaryEmail"), new Target(Target.Type.SYSTEM,  "ATTR_NAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("name.fullName"), new Target(Target.Type.SYSTEM,  "ATTR_FULLNAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("primaryEmail"), new Target(Target.Type.SYSTEM,  "ATTR_EMAIL"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("orgUnitPath"), new Target(Target.Type.CROWD, "orgUnitPath")));
        DEFAULT_TRANSFORMATION_CONFIGS.add(ACTIVE_TRANSFORMATION);
        DEFAULT_TRANSFORMATION_CONFIGS.add(GROUP_TRANSFORMATION);
    }

    @Nullable @Override public String getDomain() {
        return domain;
    }

    public void setDomain(@Nullable String domain) {
        this.domain = domain;
    }

    @Nullable @Override public String getCustomerId() {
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

    @Nonnull @Override public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        return DEFAULT_TRANSFORMATION_CONFIGS;
    }

    @Nonnull @Override public String getDefaultFindByAttributeName() {
        return DEFAULT_FIND_BY_ATTRIBUTE_NAME;
    }

    @Nonnull
    @Override
    public GSuiteConnectorConfiguration sanitize() {
        // Copies first so that only the returned object carries the placeholder, while this
        // configuration keeps its real secret.
        GSuiteConnectorConfigurationImpl sanitizedConfig = new GSuiteConnectorConfigurationImpl(this);
        sanitizedConfig.setClientSecret("<<SENSITIVE DATA REMOVED>>");
        return sanitizedConfig;
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        return GSuiteConnector.class;
    }

    @Override
    public boolean isFetchProfilePicture() {
        // When false, the connector returns from its profile picture step at once and makes no
        // photo request.
        return isFetchProfilePicture;
    }

    public void setFetchProfilePicture(boolean fetchProfilePicture) {
        isFetchProfilePicture = fetchProfilePicture;
    }
}
