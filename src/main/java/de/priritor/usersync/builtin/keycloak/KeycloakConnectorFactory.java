/*
 * Builds and registers Keycloak connectors for the user sync framework. It creates connectors from
 * a configuration, makes a blank configuration for a new connector, checks configurations, and
 * adds a Keycloak transformation when stored configurations are migrated to version 2. Validation
 * builds on the parent's result, so the parent's errors stay and the field errors from here are
 * added after them. Most other methods return fixed texts and classes.
 */
package de.priritor.usersync.builtin.keycloak;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractOAuthConnectorFactory;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@Named("keycloakConnectorFactory")
@JsonAutoDetect
public class KeycloakConnectorFactory
    extends AbstractOAuthConnectorFactory<KeycloakConnector, KeycloakConnectorConfiguration> {

  /**
   * Package-visible so classes in the same package can use the same display name that getName
   * returns.
   */
  static final String NAME = "Keycloak";

  private static final String DESCRIPTION = "Connector using the Keycloak REST API";

  @Inject
  public KeycloakConnectorFactory(
      ConnectorService connectorService,
      PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider)
      throws ConnectorFactoryAlreadyRegisteredException {
    // The declared already-registered exception can only come from this parent constructor, since
    // nothing else in this constructor throws it.
    super(connectorService, platformSpecificConfigDefaultsProvider);
  }

  @Nonnull
  @Override
  public KeycloakConnector create(
      @Nonnull KeycloakConnectorConfiguration keycloakConnectorConfiguration,
      boolean newConnector,
      long lastUpdated)
      throws ConfigurationFailedException {
    // The connector gets the inherited atlasUserAdapter field, and newConnector and lastUpdated
    // are passed on unchanged.
    return new KeycloakConnector(
        connectorService, atlasUserAdapter, keycloakConnectorConfiguration, newConnector, lastUpdated);
  }

  @Nonnull
  @Override
  public KeycloakConnectorConfiguration createEmptyConfiguration(String uniqueId) {
    KeycloakConnectorConfigurationImpl mutableConfig = new KeycloakConnectorConfigurationImpl();
    // Every new configuration gets this same display name, so only the uniqueId tells two fresh
    // configurations apart.
    mutableConfig.setName("new Keycloak");
    mutableConfig.setUniqueId(uniqueId);
    return mutableConfig;
  }

  @Nonnull
  @Override
  public Class<KeycloakConnector> getConnectorClass() {
    return KeycloakConnector.class;
  }

  @Nonnull
  @Override
  public Class<KeycloakConnectorConfiguration> getConfigurationClass() {
    return KeycloakConnectorConfiguration.class;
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
  public String getSingleSyncInputTitle() {
    return "Keycloak ID or username";
  }

  @Nonnull
  @Override
  public String getSingleSyncInputDescription() {
    return "Please enter the ID or the username of the Keycloak user to update.";
  }

  @Nonnull
  @Override
  public String getFilenameForConfigurationFragment() {
    return "frontend/editKeycloakConnector.json";
  }

  @Nonnull
  @Override
  public ValidationResult validate(@Nonnull KeycloakConnectorConfiguration config) {
    // Starts from the parent's result, so parent errors are kept and the checks below only add to
    // it.
    ValidationResult validationResult = super.validate(config);
    // Both a null and an empty base URL fail here, and the same holds for the realm below.
    if (StringUtil.isNullOrEmpty(config.getBaseUrl())) {
      validationResult.add("baseUrl", "You must set a base url");
    }
    if (StringUtil.isNullOrEmpty(config.getRealm())) {
      validationResult.add("realm", "You must set a realm");
    }
    // Zero and negative sizes are rejected: a batch size of 0 adds an error under batchSize, while
    // 1 passes.
    if (config.getBatchSize() <= 0) {
      validationResult.add("batchSize", "The value must be greater than 0");
    }
    return validationResult;
  }

  @Override
  protected void migrateSpecificConfigurationToVersion2(
      ObjectNode configurationNode,
      List<AttributeTransformationConfig> attributeTransformationConfigs) {
    // Only the passed list changes, and the ACTIVE_TRANSFORMATION constant is appended to whatever
    // entries it already holds.
    attributeTransformationConfigs.add(KeycloakConnectorConfigurationImpl.ACTIVE_TRANSFORMATION);
  }
}
