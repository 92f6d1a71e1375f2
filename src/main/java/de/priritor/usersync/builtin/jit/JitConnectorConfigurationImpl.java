/*
 * Concrete just-in-time configuration that Jackson reads while ignoring unknown JSON properties. A
 * static block builds five default attribute mappings once, ATTR_NAME is the default lookup
 * attribute, and both constructors force cleanup and copy behaviour to NONE. Sanitizing changes
 * nothing.
 */
package de.priritor.usersync.builtin.jit;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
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
public class JitConnectorConfigurationImpl extends AbstractConnectorConfigurationImpl implements JitConnectorConfiguration {
    /**
     * Filled once in the static block and shared by all instances.
     */
    private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS;

    static {
        DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createUnmapped(), new Target(Target.Type.SYSTEM, "ATTR_NAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createUnmapped(), new Target(Target.Type.SYSTEM, "ATTR_FULLNAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createUnmapped(), new Target(Target.Type.SYSTEM, "ATTR_EMAIL"), false, true));
        // Only ATTR_ACTIVE has a source, the Groovy expression "true"; the other four targets
        // start unmapped.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createGroovy("true"), new Target(Target.Type.SYSTEM, "ATTR_ACTIVE"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createUnmapped(), new Target(Target.Type.SYSTEM, "ATTR_GROUPS"), false, true));
    }

    public JitConnectorConfigurationImpl() {
        // The factory's createEmptyConfiguration uses this constructor, so new configurations
        // start with no cleanup and no copying.
        this.cleanupBehaviour = CleanupBehaviour.NONE;
        this.setCopyBehaviour(AtlasUserAdapter.CopyBehaviour.NONE);
    }

    public JitConnectorConfigurationImpl(JitConnectorConfiguration other) {
        super(other);
        // Set after super(other), so any behaviour copied from the other configuration is replaced
        // by NONE.
        this.setCleanupBehaviour(CleanupBehaviour.NONE);
        this.setCopyBehaviour(AtlasUserAdapter.CopyBehaviour.NONE);
    }

    @Nonnull
    @Override
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        // Returns the one static list, not a copy, so every caller receives the same instance.
        return DEFAULT_TRANSFORMATION_CONFIGS;
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return "ATTR_NAME";
    }

    @Nonnull
    @Override
    public ConnectorConfiguration sanitize() {
        // There is nothing to sanitize here, so the same instance is returned.
        return this;
    }

    @Override
    public Class<JitConnector> tellConnectorClass() {
        return JitConnector.class;
    }
}
