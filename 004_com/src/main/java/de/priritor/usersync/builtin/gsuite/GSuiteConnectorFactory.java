/*
 * Injectable factory that builds GSuiteConnector instances and their configurations. create hands
 * the inherited connector service and user adapter, together with the given configuration, to the
 * connector. createEmptyConfiguration yields a configuration that carries the default customer id
 * and batch size. The version-2 migration appends the active-flag mapping to the migrated
 * transformation list.
 */
package de.priritor.usersync.builtin.gsuite;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.spi.AbstractOAuthConnectorFactory;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Registered under this name for injection.
 */
@Named("gsuiteConnectorFactory")
public class GSuiteConnectorFactory
    extends AbstractOAuthConnectorFactory<GSuiteConnector, GSuiteConnectorConfiguration> {
  static final String NAME = "Google Cloud Identity";

  private static final String DESCRIPTION = "Connector using the Google Cloud Identity API (former G Suite)";

  @Inject
  public GSuiteConnectorFactory(final ConnectorService connectorService) throws ConnectorFactoryAlreadyRegisteredException {
    super(connectorService);
  }

  @Nonnull
  @Override
  public GSuiteConnector create(@Nonnull final GSuiteConnectorConfiguration configuration, final boolean newConnector,
      final long lastUpdated) throws ConfigurationFailedException {
    // connectorService and atlasUserAdapter are fields of the superclass.
    return new GSuiteConnector(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated);
  }

  @Nonnull
  @Override
  public Class<GSuiteConnector> getConnectorClass() {
    return GSuiteConnector.class;
  }

  @Nonnull
  @Override
  public Class<GSuiteConnectorConfiguration> getConfigurationClass() {
    return GSuiteConnectorConfiguration.class;
  }

  @Nonnull
  @Override
  public String getName() {
    return NAME;
  }

  @Nonnull
  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Nonnull
  @Override
  public GSuiteConnectorConfiguration createEmptyConfiguration(final String uniqueId) {
    GSuiteConnectorConfigurationImpl mutableConfig = new GSuiteConnectorConfigurationImpl();
    // The name is the display name prefixed with "new ". The domain stays null, so only the
    // customer parameter scopes requests until a domain is set.
    mutableConfig.setName("new " + NAME);
    mutableConfig.setUniqueId(uniqueId);
    return mutableConfig;
  }

  @Nonnull
  @Override
  public String getSingleSyncInputDescription() {
    return "Please enter the username of the " + NAME + " user to update.";
  }

  @Nonnull
  @Override
  public String getFilenameForConfigurationFragment() {
    return "frontend/editGSuiteConnector.json";
  }

  @Override
  protected void migrateSpecificConfigurationToVersion2(final ObjectNode configurationNode, final List<AttributeTransformationConfig> attributeTransformationConfigs) {
    // Appends the same ACTIVE_TRANSFORMATION instance used in the defaults, so migrated
    // configurations also derive the active flag from suspended.
    attributeTransformationConfigs.add(GSuiteConnectorConfigurationImpl.ACTIVE_TRANSFORMATION);
  }

}
