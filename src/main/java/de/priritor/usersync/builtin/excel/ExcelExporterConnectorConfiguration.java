/*
 * Configuration type for the Excel export connector; Jackson deserializes it as
 * ExcelExporterConnectorConfigurationImpl.
 */
package de.priritor.usersync.builtin.excel;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.ConnectorConfiguration;

@JsonDeserialize(as = ExcelExporterConnectorConfigurationImpl.class)
public interface ExcelExporterConnectorConfiguration extends ConnectorConfiguration {
}
