/*
 * Holds the connector's script source next to the inherited base settings, and supplies fixed
 * default attribute mappings and a default find-by attribute. Jackson builds it through the
 * no-argument constructor and setters, skipping unknown JSON properties. The copy constructor
 * takes the script from any other configuration.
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

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroovyConnectorConfigurationImpl extends AbstractConnectorConfigurationImpl implements GroovyConnectorConfiguration {

    /**
     * Starts empty and cannot become null, because setGroovyCode ignores null.
     */
    @Nonnull
    private String groovyCode = "";

    /**
     * A single static list shared by every instance, filled once when the class loads.
     */
    private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();

    static {
        // Name, full name, email and groups are left unmapped; ATTR_ACTIVE instead gets a Groovy
        // source of "true".
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createUnmapped(), new Target(Target.Type.SYSTEM, "ATTR_NAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createUnmapped(), new Target(Target.Type.SYSTEM, "ATTR_FULLNAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createUnmapped(), new Target(Target.Type.SYSTEM, "ATTR_EMAIL"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createGroovy("true"), new Target(Target.Type.SYSTEM, "ATTR_ACTIVE"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createUnmapped(), new Target(Target.Type.SYSTEM, "ATTR_GROUPS"), false, true));
    }

    /**
     * Default constructor, also used by Jackson.
     */
    public GroovyConnectorConfigurationImpl() {
        // New configurations, including those Jackson creates, start with cleanup behaviour NONE.
        cleanupBehaviour = CleanupBehaviour.NONE;
    }

    /**
     * Copy constructor
     * @param other Another {@link GroovyConnectorConfiguration}-instance
     */
    public GroovyConnectorConfigurationImpl(final GroovyConnectorConfiguration other) {
        super(other);
        groovyCode = other.getGroovyCode();
    }

    @Override
    @Nonnull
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
        // ATTR_NAME is the default find-by attribute, and also the first target in the default
        // mappings.
        return "ATTR_NAME";
    }

    public void setGroovyCode(String groovyCode) {
        // A null argument leaves the current script unchanged, so getGroovyCode keeps returning a
        // non-null value.
        if (groovyCode != null) {
            this.groovyCode = groovyCode;
        }
    }

    @Nonnull
    @Override
    public ConnectorConfiguration sanitize() {
        // no credentials, no need to sanitize
        return this;
    }

    @Override
    public Class<GroovyConnector> tellConnectorClass() {
        // Ties this configuration type to the connector class it configures.
        return GroovyConnector.class;
    }
}
