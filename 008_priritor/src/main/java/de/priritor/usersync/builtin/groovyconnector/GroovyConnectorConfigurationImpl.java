/*
 * Stores a connector's Groovy script source and supplies its defaults: five attribute mappings,
 * ATTR_NAME as the find-by attribute and no cleanup. Jackson builds it through the no-arg
 * constructor and setters, skipping unknown properties. The copy constructor takes the parent
 * fields through super and then the script text.
 */
package de.priritor.usersync.builtin.groovyconnector;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.api.cleanup.CleanupBehaviour;
import de.priritor.usersync.spi.AbstractConnectorConfigurationImpl;
import de.priritor.usersync.spi.ConnectorConfiguration;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroovyConnectorConfigurationImpl extends AbstractConnectorConfigurationImpl implements GroovyConnectorConfiguration {

    /**
     * The no-arg constructor and setGroovyCode keep this non-null; the copy constructor takes
     * whatever the other configuration returns.
     */
    @Nonnull
    private String groovyCode = "";

    /**
     * One static list built once; createDefaultAttributeTransformationConfigs returns this same
     * instance to every caller.
     */
    private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();

    static {
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createUnmapped(), new Target(Target.Type.SYSTEM, "ATTR_NAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createUnmapped(), new Target(Target.Type.SYSTEM, "ATTR_FULLNAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createUnmapped(), new Target(Target.Type.SYSTEM, "ATTR_EMAIL"), false, true));
        // ATTR_ACTIVE is fed by the Groovy expression "true"; the other four system attributes
        // start unmapped.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createGroovy("true"), new Target(Target.Type.SYSTEM, "ATTR_ACTIVE"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createUnmapped(), new Target(Target.Type.SYSTEM, "ATTR_GROUPS"), false, true));
    }

    public GroovyConnectorConfigurationImpl() {
        // Only this constructor sets NONE; the copy constructor leaves cleanup behaviour to the
        // parent's copy.
        this.cleanupBehaviour = CleanupBehaviour.NONE;    //enforce default
    }

    public GroovyConnectorConfigurationImpl(GroovyConnectorConfiguration other) {
        super(other);
        this.groovyCode = other.getGroovyCode();
    }

    /**
     * Returns the Groovy code of this connector
     *
     * @return the Groovy code of this connector
     */
    @Nonnull
    @Override
    public String getGroovyCode() {
        return groovyCode;
    }

    @Nonnull
    @Override
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        return DEFAULT_TRANSFORMATION_CONFIGS;
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return "ATTR_NAME";
    }

    public void setGroovyCode(String groovyCode) {
        // A null argument is ignored and leaves the current code in place.
        if (groovyCode != null) {
            this.groovyCode = groovyCode;
        }
    }

    @Nonnull
    @Override
    public ConnectorConfiguration sanitize() {
        //nothing to sanitize
        return this;
    }

    @Override
    public Class<GroovyConnector> tellConnectorClass() {
        return GroovyConnector.class;
    }
}
