/*
 * Holds the editable Keycloak connector settings on top of the shared OAuth settings, together
 * with the default attribute mappings and the connector class these settings belong to. Defaults
 * come from field initializers and from a static block that fills one class-wide list once, at
 * class load. The copy constructor reads every Keycloak value through the interface, and sanitize
 * uses it to build a copy whose client secret is replaced. Setters turn null strings into empty
 * ones, so the string getters never return null.
 */
package de.priritor.usersync.builtin.keycloak;

import de.priritor.commons.util.Elvis;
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
 * This is the mutable configuration bean for the {@link KeycloakConnector}.
 */
public class KeycloakConnectorConfigurationImpl extends AbstractOAuthConnectorConfiguration
        implements KeycloakConnectorConfiguration {
    @Nonnull
    private String baseUrl = "";
    @Nonnull
    private String realm = "";
    /**
     * The default of 100 passes the factory's check that the batch size is greater than 0.
     */
    private int batchSize = 100;
    private boolean fetchNestedGroups = false;

    /**
     * Public so the factory's version-2 migration can append this same mapping to older
     * configurations. It maps the source field enabled to the system active attribute.
     */
    public final static AttributeTransformationConfig ACTIVE_TRANSFORMATION =
            new AttributeTransformationConfig(Source.createSingle("enabled"),
                    new Target(Target.Type.SYSTEM, "ATTR_ACTIVE"), false, true);

    /**
     * Also used as the target name of the id mapping below, so getDefaultFindByAttributeName and
     * that mapping always agree.
     */
    private static final String DEFAULT_FIND_BY_ATTRIBUTE_NAME = "keycloak_ID";

    private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();


    static {
        // The id mapping is the only entry in this list whose third constructor argument is true.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("id"),
                new Target(Target.Type.CROWD, DEFAULT_FIND_BY_ATTRIBUTE_NAME), true, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(
                new AttributeTransformationConfig(Source.createSingle("username"),
                        new Target(Target.Type.SYSTEM, "ATTR_NAME"), false, true));
        // The template names two source fields separated by a space.
        DEFAULT_TRANSFORMATION_CONFIGS.add(
                new AttributeTransformationConfig(Source.createFieldCombiner("{firstName} {lastName}"),
                        new Target(Target.Type.SYSTEM, "ATTR_FULLNAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(
                new AttributeTransformationConfig(Source.createSingle("email"),
                        new Target(Target.Type.SYSTEM, "ATTR_EMAIL"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(
                ACTIVE_TRANSFORMATION);
        // GROUP_TRANSFORMATION is not declared in this class, so it comes from a supertype.
        DEFAULT_TRANSFORMATION_CONFIGS.add(GROUP_TRANSFORMATION);
    }

    /**
     * Be aware that this is only a copy constructor that copies the information into a new instance and not
     * a reference to the same object.
     */
    public KeycloakConnectorConfigurationImpl(KeycloakConnectorConfiguration other) {
        super(other);
        setBaseUrl(other.getBaseUrl());
        setRealm(other.getRealm());
        setBatchSize(other.getBatchSize());
        setFetchNestedGroups(other.isFetchNestedGroups());
    }

    public KeycloakConnectorConfigurationImpl() {
    }

    @Override
    @Nonnull
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(@Nullable String baseUrl) {
        // Null becomes the empty string, which keeps the @Nonnull contract. The factory's validate
        // then rejects the empty value.
        this.baseUrl = Elvis.ifNull(baseUrl, "");
    }

    @Override
    @Nonnull
    public String getRealm() {
        return realm;
    }

    public void setRealm(@Nullable String realm) {
        // Same null handling as the base URL. An empty realm is also rejected by the factory's
        // validate.
        this.realm = Elvis.ifNull(realm, "");
    }

    @Override
    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    @Override
    public boolean isFetchNestedGroups() {
        return fetchNestedGroups;
    }

    public void setFetchNestedGroups(boolean fetchNestedGroups) {
        this.fetchNestedGroups = fetchNestedGroups;
    }

    @Override
    @Nonnull
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        // Returns the class-wide list built in the static block, which is the same instance on
        // every call.
        return DEFAULT_TRANSFORMATION_CONFIGS;
    }

    @Override
    @Nonnull
    public String getDefaultFindByAttributeName() {
        return DEFAULT_FIND_BY_ATTRIBUTE_NAME;
    }

    @Override
    @Nonnull
    public ConnectorConfiguration sanitize() {
        // The copy constructor yields a separate instance, so only the copy's client secret is
        // replaced and this configuration keeps its own.
        KeycloakConnectorConfigurationImpl ret = new KeycloakConnectorConfigurationImpl(this);
        ret.setClientSecret("<<SENSITIVE DATA REMOVED>>");
        return ret;
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        return KeycloakConnector.class;
    }
}
