package de.priritor.usersync.builtin.excel;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.ConnectorConfiguration;

/**
 * Configuration of the connector that imports the first sheet of an uploaded workbook. Jackson
 * deserializes this interface as the Impl class.
 */
@JsonDeserialize(as = ExcelImporterConnectorConfigurationImpl.class)
public interface ExcelImporterConnectorConfiguration extends ConnectorConfiguration {
}
