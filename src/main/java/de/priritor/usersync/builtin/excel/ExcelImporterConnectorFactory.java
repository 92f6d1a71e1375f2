/*
 * Spring-managed factory that builds Excel importer connectors and their empty configurations, and
 * checks a configuration before use. create passes the factory's connector service and user
 * adapter to each new connector. validate ties the configuration to the upload flow. It looks up
 * the file path that the upload endpoint stores under the connector's unique id, and reports an
 * error while no path is stored or the file cannot be read.
 */
package de.priritor.usersync.builtin.excel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.ConnectorStorageManager;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractConnectorFactory;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.stereotype.Component;

@Component
@JsonAutoDetect
public class ExcelImporterConnectorFactory extends AbstractConnectorFactory<ExcelImporterConnector, ExcelImporterConnectorConfiguration> {

  private static final String NAME = "Import Users from Excel";
  private static final String DESCRIPTION = "Imports users from an Excel-Workbook";
  private final ConnectorStorageManager connectorStorageManager;

  @Inject
  public ExcelImporterConnectorFactory(final ConnectorService connectorService, ConnectorStorageManager connectorStorageManager, final PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider)
          throws ConnectorFactoryAlreadyRegisteredException {
    super(connectorService, platformSpecificConfigDefaultsProvider);
    this.connectorStorageManager = connectorStorageManager;
  }

  @Override
  @Nonnull
  public ExcelImporterConnector create(@Nonnull ExcelImporterConnectorConfiguration excelImporterConnectorConfiguration, boolean newConnector, long lastUpdated)
          throws ConfigurationFailedException {
    return new ExcelImporterConnector(excelImporterConnectorConfiguration, connectorService, atlasUserAdapter, newConnector, lastUpdated);
  }

  @Override
  @Nonnull
  public ExcelImporterConnectorConfiguration createEmptyConfiguration(String uniqueId) {
    ExcelImporterConnectorConfigurationImpl mutableConfig = new ExcelImporterConnectorConfigurationImpl();
    mutableConfig.setName("new Excel Import");
    mutableConfig.setUniqueId(uniqueId);
    // New configurations target the first directory that the connector service reports as
    // writable.
    mutableConfig.setDirectoryId(connectorService.getFirstWritableDirectoryId());
    return mutableConfig;
  }

  @Nonnull
  @Override
  public ValidationResult validate(@Nonnull ExcelImporterConnectorConfiguration config) {
    ValidationResult validationResult = super.validate(config);
    // A stored path exists only between an upload and the end of the next sync, which deletes it,
    // so validation fails here after a sync until a new file is uploaded.
    String filename = connectorStorageManager.get(config.getUniqueId(), ExcelImporterConnector.FILENAME_STORAGE_VALUE).orElse(null);
    if (filename == null) {
      validationResult.add(ExcelImporterConnector.FILENAME_STORAGE_VALUE, "No Excel-file present");
    } else {
      Path path = Paths.get(filename);
      if (!Files.isReadable(path)) {
        // Unlike the missing-file case, this error is filed under the key "ExcelFile" rather than
        // the storage key.
        validationResult.add("ExcelFile", "File " + filename + " is not readable");
      }
    }
    return validationResult;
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
  public Class<ExcelImporterConnector> getConnectorClass() {
    return ExcelImporterConnector.class;
  }

  @Nonnull
  @Override
  public Class<ExcelImporterConnectorConfiguration> getConfigurationClass() {
    return ExcelImporterConnectorConfiguration.class;
  }

  @Nonnull
  @Override
  public String getFilenameForConfigurationFragment() {
    return "frontend/editExcelImporterConnector.json";
  }

  @Override
  public boolean isVisible() {
    // The factory reports itself as not visible.
    return false;
  }
}
