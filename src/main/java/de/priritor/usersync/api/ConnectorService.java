package de.priritor.usersync.api;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfigValidator;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.impl.DirectoryIdAndName;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Central entry point for creating, configuring, caching, validating and deleting connectors and
 * for managing the directories they write to.
 */
public interface ConnectorService {

	/**
	 * Key names under which a connector uid and a sync status id are passed along with other data.
	 */
	public final static String CONNECTOR_UID_KEY = "CONNECTOR_UID";
	public final static String SYNCSTATUS_ID_KEY = "SYNCSTATUS_ID";

	<K extends ConnectorConfiguration, C extends Connector<K>> C create(String connectorUid) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException;

	<K extends ConnectorConfiguration> Connector<K> create(Class<? extends Connector<K>> connectorClass) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException;

	/**
	 * Adds its findings to the given validationResult instead of returning a new one.
	 */
	void validate(ValidationResult validationResult, String connectorName, JsonNode connectorData, String uid);

	/**
	 * Checks an identifier used to sync a single user against the connector with the given uid.
	 */
	ValidationResult validateIdentifierForSingleSync(IdentifierForSingleUserSync identifier, String uid);

	<C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K> configure(String uniqueId, String configurationJson) throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;

	<C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K> configure(String uniqueId, K configuration) throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;

	/**
	 * provides the connector with the given unique id
	 */
	@Nonnull
	<C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K> getConnectorByUniqueId(String uniqueId) throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;

	/**
	 * provides all connectors
	 */
	@Nonnull
	<C extends Connector<K>, K extends ConnectorConfiguration> Collection<ConnectorAndValidationResult<C, K>> getConnectors();

	/**
	 * forces the cached connector to reload it's current data from storage
	 */
	@Nonnull
	<C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K> reloadConnectorIntoCache(String uniqueId) throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;

	/** 
	 * Toggles the schedule-set for the given connector between active and inactive.
	 */
	void toggleSchedule(Connector<?> connector);

	<K extends ConnectorConfiguration> ValidationResult validate(Connector<K> connector);

	/**
	 * Unregisters the connector, removes all saved data for it and removes this connector from all saved default
	 * settings. The uniqueId should not be used again.
	 * @return true when removal was successful
	 */
	boolean delete(String uniqueId);

	/**
	 * Creates a unique id. This will NOT verify that this is unique before returning it but uses random uuids which should be unique enough
	 */
	String createNewUniqueId();

	/**
	 * Directory ids are longs, while connectors are referenced by string uids throughout this
	 * interface.
	 */
	boolean directoryExists(long directoryId);

	/**
	 * Fails instead of renaming when the name is taken; makeDirectoryNameUnique can produce a free
	 * name first.
	 */
	long createDirectory(String connectorUid, String directoryName) throws DirectoryNameExistsAlreadyException;

	/**
	 * The connector uid is passed along with the directory id, so the rename can be tied to the
	 * owning connector.
	 */
	void renameDirectory(long directoryId, String newName, String connectorUid) throws DirectoryNameExistsAlreadyException, DirectoryNotFoundException, InvalidOperationException;

	/**
	 * Directories no longer linked to any connector; each can be removed through
	 * deleteOrphanedDirectory.
	 */
	List<AtlasUserDirectory> getOrphanedDirectories();

	void deleteOrphanedDirectory(long directoryId) throws InvalidOperationException, DirectoryNotFoundException, AtlasUserOperationFailedException;

	/**
	 * Label and value pairs, suited for selection lists in the GUI.
	 */
	List<LabelValue<String, String>> getAvailableConnectorNamesAndUniqueIds();

	/**
	 * Returns null when no connector matches the legacy numeric id.
	 */
	@Nullable
	String getConnectorUIDforLegacyId(int legacyId);

	/**
	 * Returns a long id rather than an Optional, so callers must not assume a writable directory
	 * exists.
	 */
	long getFirstWritableDirectoryId();

	List<AtlasUserDirectory> getAllDirectories();

	ConnectorStorageManager getConnectorStorageManager();

	/**
	 * Prepares the directory for use with the connector.
	 * @param directoryId the id to check for existence
	 * @param connectorUid the unique id of the connector
	 * @param connectorName the name of the connector
	 * @return the prepared directory
	 * @throws InvalidOperationException thrown if the directory cannot be prepared
	 */
	DirectoryIdAndName prepareDirectory(long directoryId, String connectorUid, String connectorName) throws InvalidOperationException;

	/**
	 * Finds the newest number to add to an existing directory name until the full name is unique. 
	 * @param newDirectoryName to name to make unique
	 * @return the unique name. If input is already unique, equals to input
	 * @throws InvalidOperationException
	 */
	String makeDirectoryNameUnique(@Nonnull String newDirectoryName) throws InvalidOperationException;

	/**
	 * Use only for displaying to the user. Host, context path and servlet path if present
	 * Does not contain trailing slash
	 */
	String getApplicationPrefix();

	/**
	 * Unlike getApplicationPrefix, this is not documented as display only.
	 */
	String getBaseUrl();

	/**
	 * @return whether batch connectors are loaded into memory and ready
	 */
	boolean isInitialized();

	/**
	 * Loads all batch-connectors from storage into memory.
	 */
	void initUserSyncConnectors();

	/**
	 * Accessors for services connectors share, so implementations need not look them up
	 * separately.
	 */
	AtlasUserAdapter getAtlasUserAdapter();

	NotificationService getNotificationService();

	ConnectorFactoryRegistry getConnectorFactoryRegistry();

	/**
	 * Validates attribute transformation settings in connector configurations.
	 */
	AttributeTransformationConfigValidator getAttributeTransformationConfigValidator();

	/**
	 * Synchronously (using current Thread) fetches the connector's groups that the Groovy check
	 * marks as required, as id to name
	 */
	@Nonnull
	Map<String, String> fetchRequiredGroupIdsAndNames(
			@Nonnull String connectorUid,
			@Nonnull String groovyCode) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException, ConnectorNotFoundException, GeneralSyncException;

	/**
	 * Synchronously (using current Thread) fetches the connector's groups whose names match one of
	 * the regular expressions, as id to name
	 */
	@Nonnull
	Map<String, String> fetchRequiredGroupIdsAndNames(
			@Nonnull String connectorUid,
			@Nonnull List<String> requiredGroups) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException, ConnectorNotFoundException, GeneralSyncException;

}
