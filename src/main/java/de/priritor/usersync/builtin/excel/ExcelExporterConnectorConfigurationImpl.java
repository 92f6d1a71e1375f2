/*
 * Jackson-bound configuration for the Excel export connector, ignoring unknown JSON properties and
 * holding only what the base implementation stores. The overrides fix the type's defaults: an
 * empty list of attribute transformations, ATTR_NAME as the find-by attribute, cleanup behaviour
 * NONE and ExcelExporterConnector as the connector class. sanitize returns a copy made through the
 * copy constructor.
 */
package de.priritor.usersync.builtin.excel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.cleanup.CleanupBehaviour;
import de.priritor.usersync.spi.AbstractConnectorConfigurationImpl;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExcelExporterConnectorConfigurationImpl extends AbstractConnectorConfigurationImpl implements ExcelExporterConnectorConfiguration {

	/**
	 * The same list instance is returned by every call to
	 * createDefaultAttributeTransformationConfigs, and nothing here adds entries to it.
	 */
	private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();

	public ExcelExporterConnectorConfigurationImpl() {}

	public ExcelExporterConnectorConfigurationImpl(ExcelExporterConnectorConfiguration other) {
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
	public ExcelExporterConnectorConfigurationImpl sanitize() {
		// The copy holds whatever the base copy constructor takes over from this instance.
		return new ExcelExporterConnectorConfigurationImpl(this);
	}

	@Nonnull
	@Override
	public CleanupBehaviour getCleanupBehaviour() {
		// Always NONE, whatever cleanup setting was stored, consistent with the connector
		// reporting cleanup as not configurable.
		return CleanupBehaviour.NONE;
	}

	@Override
	public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
		return ExcelExporterConnector.class;
	}
}
