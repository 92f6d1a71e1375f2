package de.priritor.usersync.spi;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.exception.ConfigurationFailedException;

import javax.annotation.Nonnull;

/**
 * Creates connectors of type C from configurations of type K. The config-taking overloads differ
 * only in how K is supplied.
 */
public interface ConnectorFactory<C extends Connector<K>, K extends ConnectorConfiguration> {

  /**
   * Creates a new connector
   *
   * @param configuration The configuration for the connector
   * @param newConnector  Marks whether this is a new connector (to be seen in the admin console even after the creating thread has finished)
   * @param lastUpdated   When the connector was last updated, in millis since epoch
   * @return A valid connector implementation
   */
  @Nonnull
  C create(@Nonnull K configuration, boolean newConnector, long lastUpdated) throws ConfigurationFailedException;

  /**
   * Parses the JSON into K, then creates the connector. Malformed or invalid JSON should surface
   * as ConfigurationFailedException.
   */
  @Nonnull
  C create(@Nonnull String jsonConfig, boolean newConnector, long lastUpdated) throws ConfigurationFailedException;

  /**
   * Creates a connector, using its type's standard configuration
   *
   * @param name The connector name
   * @return The created connector
   * @throws ConfigurationFailedException If the connector could not be configured
   */
  @Nonnull
  C create(String name) throws ConfigurationFailedException;

  @Nonnull
  Class<C> getConnectorClass();

  @Nonnull
  Class<K> getConfigurationClass();

  /**
   * Checks a configuration without creating a connector.
   */
  @Nonnull
  ValidationResult validate(@Nonnull K connectorConfiguration);

  /**
   * returns a short descriptive name (like 'Google Cloud Identity'). For JSPs, use getTypeDisplayName of the Connector class
   */
  @Nonnull
  String getName();


  /**
   * Returns a long descriptive description for the connector type (containing e.g. information on how to configure a certain backend)
   *
   * @return A descriptive description
   */
  @Nonnull
  String getDescription();

  /**
   * Returns a connector configuration with the correct type & info messages to tell the user
   *
   * @param name The name for the new configuration
   * @return The generated configuration
   */
  @Nonnull
  K createEmptyConfiguration(String name);

  /**
   * Returns the JSP representing the user-editable part of this connector that will be displayed after any general JSP or the selectable fields (like server, respond data, when to sync)
   *
   * @return The JSP's filename
   */
  @Nonnull
  String createConfigurationPage();

  /**
   * Configuration JSP fragment specific to this connector type.
   */
  @Nonnull
  String getFilenameForConfigurationFragment();

  /**
   * Removes this factory from whatever registry holds it; its connector type can no longer be
   * created afterwards.
   */
  void unregister();

  /**
   * When false, this connector type is not offered in the UI.
   */
  boolean isVisible();

  /**
   * Returns the title, displayed in the input field for single user syncs
   *
   * @return The title
   */
  String getSingleSyncInputTitle();

  /**
   * Returns the description, displayed in the input field for single user syncs
   *
   * @return The description
   */
  String getSingleSyncInputDescription();
}
