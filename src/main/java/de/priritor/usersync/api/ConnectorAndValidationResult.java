/*
 * Pairs a connector with the result of validating it. The validation result is stored tagged with
 * the connector's unique id, so callers can tell which connector it belongs to. The id and
 * last-updated time are read from the connector on each call.
 */
package de.priritor.usersync.api;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.commons.validate.api.ValidationResultWithId;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import javax.annotation.Nonnull;

public class ConnectorAndValidationResult<C extends Connector<K>, K extends ConnectorConfiguration> {
	
	private final C connector;
	private final ValidationResultWithId validationResult;

	public ConnectorAndValidationResult(@Nonnull C connector, @Nonnull ValidationResult validationResult){
		this.connector = connector;
		// The result is trimmed with removeEmptyChildren before it is wrapped together with the
		// connector's id.
		this.validationResult = ValidationResultWithId.create(validationResult.removeEmptyChildren(), connector.getUniqueId()); 
	}

	@Nonnull
	public C getConnector() {
		return connector;
	}

	@Nonnull
	public ValidationResultWithId getValidationResult() {
		return validationResult;
	}
		
	public String getUniqueId(){
		return connector.getUniqueId();
	}
	
	public long getLastUpdated(){
		return connector.getLastUpdated();
	}
}
