/*
 * Spring component that builds ExcelExporterConnector instances and default configurations for the
 * base factory machinery; its constructor can fail with ConnectorFactoryAlreadyRegisteredException
 * through the base constructor. create passes the current shared home directory from
 * SharedHomeProvider, which is where the connector writes its workbooks. createEmptyConfiguration
 * fills in a name, the given unique id and the first writable directory. validate adds nothing to
 * the base checks, and isVisible returns false.
 */
package de.priritor.usersync.builtin.excel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SharedHomeProvider;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractConnectorFactory;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@JsonAutoDetect
public class ExcelExporterConnectorFactory extends AbstractConnectorFactory<ExcelExporterConnector, ExcelExporterConnectorConfiguration> {

	private static final String NAME = "Export Users to Excel";
	private static final String DESCRIPTION = "Exports users to an Excel-Workbook";
	private final SharedHomeProvider sharedHomeProvider;

	@Autowired
	public ExcelExporterConnectorFactory(ConnectorService connectorService, SharedHomeProvider sharedHomeProvider, PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider)
			throws ConnectorFactoryAlreadyRegisteredException {
		super(connectorService, platformSpecificConfigDefaultsProvider);
		this.sharedHomeProvider = sharedHomeProvider;
	}

	@Nonnull
	@Override
	public ExcelExporterConnector create(@Nonnull ExcelExporterConnectorConfiguration excelExporterConnectorConfiguration, boolean newConnector, long lastUpdated)
			throws ConfigurationFailedException {
		// The shared home is fetched on each create, and the user adapter comes from the base
		// factory.
		return new ExcelExporterConnector(excelExporterConnectorConfiguration, connectorService, atlasUserAdapter, newConnector, lastUpdated, sharedHomeProvider.getSharedHome());
	}

	@Nonnull
	@Override
	public ExcelExporterConnectorConfiguration createEmptyConfiguration(String uniqueId) {
		final ExcelExporterConnectorConfigurationImpl mutableConfig = new ExcelExporterConnectorConfigurationImpl();
		mutableConfig.setName("new Excel export");
		mutableConfig.setUniqueId(uniqueId);
		// A new export defaults to the first writable directory that the connector service
		// reports.
		mutableConfig.setDirectoryId(connectorService.getFirstWritableDirectoryId());
		return mutableConfig;
	}

	@Nonnull
	@Override
	public ValidationResult validate(@Nonnull ExcelExporterConnectorConfiguration config) {
		// No checks beyond those of the base factory.
		return super.validate(config);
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
	public Class<ExcelExporterConnector> getConnectorClass() {
		return ExcelExporterConnector.class;
	}

	@Nonnull
	@Override
	public Class<ExcelExporterConnectorConfiguration> getConfigurationClass() {
		return ExcelExporterConnectorConfiguration.class;
	}

	@Nonnull
	@Override
	public String getFilenameForConfigurationFragment() {
		// Resource path of the frontend fragment used to edit this connector's configuration.
		return "frontend/editExcelExporterConnector.json";
	}

	@Override
	public boolean isVisible() {
		// Returns false, unlike a visible factory type.
		return false;
	}

}
