/*
 * Holds the Keycloak connector settings as a bean with defaults, and supplies the default
 * attribute mappings and default find-by attribute. The copy constructor copies every Keycloak
 * field through the setters, and sanitize relies on that copy to mask the client secret without
 * touching the original. tellConnectorClass ties the configuration back to KeycloakConnector.
 */
package de.priritor.usersync.builtin.keycloak;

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

public class KeycloakConnectorConfigurationImpl extends AbstractOAuthConnectorConfiguration implements KeycloakConnectorConfiguration
{
    //@formatter:off
    public static final AttributeTransformationConfig ACTIVE_TRANSFORMATION                   = new AttributeTransformationConfig( Source.createSingle( KeycloakConnector.KEYCLOAK_ATTRIBUTE_ENABLED ), new Target(       Target.Type.SYSTEM, "ATTR_ACTIVE" ),     false, true );

    /**
     * The CROWD-type target that receives the Keycloak user id in the first default mapping; it is
     * also returned as the default find-by attribute.
     */
    private static final String                                        DEFAULT_FIND_BY_ATTRIBUTE_NAME = "keycloak_ID";          
    /**
     * Filled once in the static block and shared by all instances.
     * createDefaultAttributeTransformationConfigs returns this same list, so changes made by a
     * caller would affect every configuration.
     */
    private static final List<AttributeTransformationConfig>           DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();
    //@formatter:on
    static
    {
        //@formatter:off
                DEFAULT_TRANSFORMATION_CONFIGS.add( new AttributeTransformationConfig( Source.createSingle( KeycloakConnector.KEYCLOAK_ATTRIBUTE_ID ), new Target( Target.Type.CROWD, DEFAULT_FIND_BY_ATTRIBUTE_NAME ),     true,  true ) );
        DEFAULT_TRANSFORMATION_CONFIGS.add( new AttributeTransformationConfig( Source.createSingle( KeycloakConnector.KEYCLOAK_ATTRIBUTE_USERNAME ), new Target( Target.Type.SYSTEM, "ATTR_NAME" ),    false, true ) );
        // The source is a field-combiner template built from the firstName and lastName attribute
        // names, targeting ATTR_FULLNAME.
        DEFAULT_TRANSFORMATION_CONFIGS.add( new AttributeTransformationConfig( Source.createFieldCombiner( "{" + KeycloakConnector.KEYCLOAK_ATTRIBUTE_FIRSTNAME + "} {" + KeycloakConnector.KEYCLOAK_ATTRIBUTE_LASTNAME + "}" ), new Target( Target.Type.SYSTEM, "ATTR_FULLNAME" ), false, true ) );
        DEFAULT_TRANSFORMATION_CONFIGS.add( new AttributeTransformationConfig( Source.createSingle( KeycloakConnector.KEYCLOAK_ATTRIBUTE_EMAIL ), new Target( Target.Type.SYSTEM, "ATTR_EMAIL" ),    false, true ) );
        // Maps the enabled flag to ATTR_ACTIVE; the same instance is also exposed as a public
        // constant.
        DEFAULT_TRANSFORMATION_CONFIGS.add( ACTIVE_TRANSFORMATION );
        DEFAULT_TRANSFORMATION_CONFIGS.add( GROUP_TRANSFORMATION );
        //@formatter:on

    }

    @Nonnull
    private String baseUrl = "";

    @Nonnull
    private String realm = "";

    /**
     * Sent as max on every paged request and also used as the full-page test that decides whether
     * another page is fetched.
     */
    private int batchSize = 100;

    /**
     * Off by default, so only each group's own name is stored. When on, every segment of the
     * group's path is stored.
     */
    private boolean fetchNestedGroups = false;

    public KeycloakConnectorConfigurationImpl()
    {
    }

    /**
     * Copy constructor
     */
    public KeycloakConnectorConfigurationImpl( KeycloakConnectorConfiguration other )
    {
        // After the superclass copy, the four Keycloak fields are copied through the setters, so
        // string values pass through the same Elvis.ifNull fallback as direct calls.
        super( other );
        setBaseUrl( other.getBaseUrl() );
        setRealm( other.getRealm() );
        setBatchSize( other.getBatchSize() );
        setFetchNestedGroups( other.isFetchNestedGroups() );
    }

    @Nonnull
    @Override
    public String getBaseUrl()
    {
        return baseUrl;
    }

    public void setBaseUrl( @Nullable String baseUrl )
    {
        this.baseUrl = Elvis.ifNull( baseUrl, "" );
    }

    @Nonnull
    @Override
    public String getRealm()
    {
        return realm;
    }

    public void setRealm( @Nullable String realm )
    {
        this.realm = Elvis.ifNull( realm, "" );
    }

    @Override
    public int getBatchSize()
    {
        return batchSize;
    }

    /**
     * Stored as given. The connector's paging loops continue only while a page size equals this
     * value.
     */
    public void setBatchSize( int batchSize )
    {
        this.batchSize = batchSize;
    }

    @Override
    public boolean isFetchNestedGroups()
    {
        return fetchNestedGroups;
    }

    public void setFetchNestedGroups( boolean fetchNestedGroups )
    {
        this.fetchNestedGroups = fetchNestedGroups;
    }

    @Override
    @Nonnull
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs()
    {
        // Returns the shared static list itself, not a copy.
        return DEFAULT_TRANSFORMATION_CONFIGS;
    }

    @Override
    @Nonnull
    public String getDefaultFindByAttributeName()
    {
        return DEFAULT_FIND_BY_ATTRIBUTE_NAME;
    }

    @Nonnull
    @Override
    public ConnectorConfiguration sanitize()
    {
        KeycloakConnectorConfigurationImpl ret = new KeycloakConnectorConfigurationImpl( this );
        // Works on a copy, so masking the client secret leaves this configuration's secret
        // unchanged.
        ret.setClientSecret( "<<SENSITIVE DATA REMOVED>>" );
        return ret;
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass()
    {
        return KeycloakConnector.class;
    }
}
