/*
 * Signals a duplicate unique id as a ConfigurationFailedException, so handlers of configuration
 * failures also catch it; the message includes the id.
 */
package de.priritor.usersync.api.exception;

import de.priritor.usersync.external.api.exception.ConfigurationFailedException;

import javax.annotation.Nonnull;

public class ConnectorUniqueIdExistsAlreadyException extends ConfigurationFailedException {
	public ConnectorUniqueIdExistsAlreadyException(@Nonnull String uniqueId) {
		super("Unique id " + uniqueId + " exists already." );
	}
}
