/*
 * Configuration for the Excel importer that reuses the base implementation and adds fixed
 * defaults: no default transformations, no cleanup and a fixed find-by attribute name.
 * tellConnectorClass ties it to ExcelImporterConnector.
 */
package de.priritor.usersync.builtin.excel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.cleanup.CleanupBehaviour;
import de.priritor.usersync.spi.AbstractConnectorConfigurationImpl;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExcelImporterConnectorConfigurationImpl extends AbstractConnectorConfigurationImpl implements ExcelImporterConnectorConfiguration {

  /**
   * Starts empty, and every call to createDefaultAttributeTransformationConfigs returns this same
   * instance, so a caller that adds to it changes the defaults for all configurations.
   */
  private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();

  public ExcelImporterConnectorConfigurationImpl() {
  }

  public ExcelImporterConnectorConfigurationImpl(ExcelImporterConnectorConfiguration other) {
    super(other);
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

  @Nonnull
  @Override
  public ConnectorConfiguration sanitize() {
    // Returns a new object built through the copy constructor, not this instance.
    return new ExcelImporterConnectorConfigurationImpl(this);
  }

  @Nonnull
  @Override
  public CleanupBehaviour getCleanupBehaviour() {
    return CleanupBehaviour.NONE;
  }

  @Override
  public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
    return ExcelImporterConnector.class;
  }
}
