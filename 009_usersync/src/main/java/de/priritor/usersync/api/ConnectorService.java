package de.priritor.usersync.api;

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
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckerHolder;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A service that provides access to the connector related functionality.
 *
 */
public interface ConnectorService {

    /**
     * Key under which a connector's unique id is stored in a shared key-value context; the value
     * is the id string returned by createNewUniqueId or passed to configure.
     */
    String CONNECTOR_UID_KEY = "CONNECTOR_UID";
    /**
     * Companion key for the id of the sync status record of a running sync, so both keys can
     * travel together in the same context map.
     */
    String SYNCSTATUS_ID_KEY = "SYNCSTATUS_ID";

    /**
     * Creates a new {@link Connector} with a fresh generated unique identifier.
     *
     * @param type fully qualified name of connector class or simple name of connector
     * @param <K>  type of the connector configuration
     * @param <C>  type of the connector
     * @return the instantiated connector
     * @throws ConnectorFactoryNotAvailableException in case of problems with a ConnectorFactory
     * @throws ConfigurationFailedException          in case the post configuration task failed
     * @see #createNewUniqueId()
     */
    @Nonnull
    <K extends ConnectorConfiguration, C extends Connector<K>>
    C create(@Nonnull String type)
            throws ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Creates a new {@link Connector} instance using the class
     * that implements it and assigns it a fresh generated unique identifier.
     *
     * @param connectorClass the connector class for which a ConnectorFactory is registered
     * @param <K>            type of the connector configuration
     * @return the instantiated connector
     * @throws ConnectorFactoryNotAvailableException in case of problems with a ConnectorFactory
     *                                               or no factory found for the Connector
     * @throws ConfigurationFailedException          in case the post configuration task failed
     * @see #createNewUniqueId()
     */
    @Nonnull
    <K extends ConnectorConfiguration> Connector<K> create(@Nonnull Class<? extends Connector<K>> connectorClass)
            throws ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Creates a new {@link Connector} instance from the provided configuration.
     *
     * @param config The ready to use connector configuration
     * @param <K>    type of the connector configuration
     * @param <C>    type of the connector
     * @return the instantiated connector
     * @throws ConnectorFactoryNotAvailableException in case of problems with a ConnectorFactory
     * @throws ConfigurationFailedException          in case the post configuration task failed
     */
    @Nonnull
    <K extends ConnectorConfiguration, C extends Connector<K>> C
    createWithConfiguration(@Nonnull String config)
            throws ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Checks if the passed identifier refers to exactly one entry in all user directories of the connector.
     *
     * @param directorySyncIdentifier the identifier to check
     * @param connectorID             the ID of the connector that shall be used for checking
     * @return the validation result, may contain errors or warnings if needed
     */
    @Nonnull
    ValidationResult validateIdentifierForSingleSync(@Nonnull IdentifierForSingleUserSync directorySyncIdentifier, @Nonnull String connectorID);

    /**
     * Creates a new {@link ConnectorConfiguration} with the passed unique identifier and the provided configuration.
     * This configuration is then handed to the ConnectorFactory, that created a {@link Connector}
     * implementation with the provided configuration and unique identifier and adds it to the static connector cache.
     * </br>
     * </br>
     * The identifier must have the prefix {@link ConnectorService#getApplicationPrefix()}, otherwise a ConnectorNotFoundException is thrown.
     *
     * @param threadUniqueId id of the thread
     * @param config         the configuration as json string
     * @param <K>            type of the connector configuration
     * @param <C>            type of the connector
     * @return the configured connector and a result of validation which can contain errors or warnings.
     * In case the {@link ValidationResult} contains no errors, only warnings of any kind,
     * the configured connector will be returned and added to the connector cache.
     * In case the {@link ValidationResult} contains errors, no connector will be returned.
     * Also the {@link ConnectorAndValidationResult} provides whether a new connector was created,
     * if it is successfully added to the static connector cache and it provides the configuration itself.
     * @throws ConnectorNotFoundException            in case no Connector with the identifier was found
     * @throws ConnectorFactoryNotAvailableException in case of problems with a ConnectorFactory
     *                                               or no factory found for the Connector
     * @throws ConfigurationFailedException          in case the post configuration task failed
     */
    @Nonnull
    <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K>
    configure(@Nonnull String threadUniqueId, @Nonnull String config)
            throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Configures the specified connector with the provided configuration.</br>
     * The configuration is then handed to the ConnectorFactory, that creates a new {@link Connector} instance and
     * adds it to the static connector cache.</br>
     * Please note, that any previously configured Connector instance gets overwritten and replaced.
     *
     * @param threadUniqueId Id of the thread
     * @param config         the configuration
     * @param <K>            type of the connector configuration
     * @param <C>            type of the connector
     * @return the configured connector and a result of validation which can contain errors or warnings.
     * In case the {@link ValidationResult} contains no errors, only warnings of any kind,
     * the configured connector will be returned and added to the connector cache.
     * In case the {@link ValidationResult} contains errors, no connector will be returned.
     * Also the {@link ConnectorAndValidationResult} provides whether a new connector was created,
     * if it is successfully added to the static connector cache and it provides the configuration itself.
     * @throws ConnectorNotFoundException            in case no Connector with the uniqueId was found
     * @throws ConnectorFactoryNotAvailableException in case of problems with a ConnectorFactory
     *                                               or no factory found for the Connector
     * @throws ConfigurationFailedException          in case the post configuration task failed
     */
    @Nonnull
    <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K>
    configure(@Nonnull String threadUniqueId, @Nonnull K config)
            throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Check if a connector with the specified unique id exists.
     *
     * @param uniqueId the connector's unique id
     * @return true if the connector exists, false otherwise
     */
    boolean connectorExists(@Nullable String uniqueId);

    /**
     * Gets the connector with the specified uniqueId. The uniqueId must have the prefix {@link ConnectorService#getApplicationPrefix()},
     * otherwise a ConnectorNotFoundException is thrown.
     *
     * @param uniqueId unique id of the connector
     * @param <K>      type of the connector configuration
     * @param <C>      type of the connector
     * @return the requested connector and a result of the validation of connector configuration
     * @throws ConnectorNotFoundException            in case no Connector with the uniqueId was found
     * @throws ConnectorFactoryNotAvailableException in case of problems with a ConnectorFactory
     *                                               or no factory found for the Connector
     * @throws ConfigurationFailedException          in case the post configuration task failed
     */
    @Nonnull <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K>
    getConnectorByUniqueId(@Nonnull String uniqueId)
            throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Gets all configured connectors and a result of the validation of their configurations as unmodifiable collection
     *
     * @param <C> type of the connector
     * @param <K> type of the connector configuration
     * @return all configured connectors each with a result of the validation of their configuration as unmodifiable collection
     */
    @Nonnull
    <C extends Connector<K>, K extends ConnectorConfiguration> Collection<ConnectorAndValidationResult<C, K>>
    getConnectors();

    /**
     * Reloads the connector configuration from the database and adds the instantiated connector to the connector cache.
     *
     * @param uniqueId unique id of the connector
     * @param <K>      type of the connector configuration
     * @param <C>      type of the connector
     * @return the requested connector and a result of the validation of connector configuration
     * @throws ConnectorNotFoundException            in case no Connector with the uniqueId was found
     * @throws ConnectorFactoryNotAvailableException in case of problems with a ConnectorFactory
     *                                               or no factory found for the Connector
     * @throws ConfigurationFailedException          in case the post configuration task failed
     */
    @Nonnull <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K>
    reloadConnectorIntoCache(@Nonnull String uniqueId)
            throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Saves the enable/disable status of the connector's schedule.
     *
     * @param connector the connector to save
     */
    void toggleSchedule(@Nonnull Connector<?> connector);

    /**
     * Validates the configuration of passed Uuid-specific connector and returns the
     * {@link ValidationResult} object with all validation information.
     *
     * @param <K>        type of the connector configurations
     * @param connectors connector to be validated
     * @return the {@link ValidationResult} object
     */
    @Nonnull
    <K extends ConnectorConfiguration> ValidationResult validate(@Nonnull Connector<K> connectors);

    /**
     * Deletes the connector with the given uniqueId and the corresponding directory from the user management system.
     * Also removes any configurations from any DB tables.
     * <p>
     * !This method does NOT remove the entries from the generic types table!
     * <p>
     * In case the directory cannot be deleted, just the connector will be deleted from DB.
     *
     * @param connectorUid connectors uniqueId
     * @return boolean flag indicating whether the entries from the resource table are also removed
     */
    boolean delete(@Nonnull String connectorUid);

    /**
     * Generates a new unique id for a connector
     *
     * @return newly generated new unique id for a Connector
     */
    String createNewUniqueId();

    /**
     * Check if a directory with a matching id already exists.
     *
     * @param directoryId id of the directory
     * @return true iff a directory exists with the provided id
     */
    boolean directoryExists(long directoryId);

    /**
     * Create a connected directory.
     *
     * @param name        Name to use for the directory
     * @param description Description to use the directory
     * @return Id of the created directory
     * @throws DirectoryNameExistsAlreadyException Thrown if a directory with the name provided already exists
     */
    long createDirectory(@Nonnull String name, @Nonnull String description) throws DirectoryNameExistsAlreadyException;

    /**
     * Rename an existing connected directory.
     *
     * @param directoryId Id of the directory to rename
     * @param name        New name of directory
     * @param description New description of directory
     * @throws DirectoryNameExistsAlreadyException Thrown if a directory with the name provided already exists
     * @throws DirectoryNotFoundException          Thrown if a directory with the name provided does not exist
     * @throws InvalidOperationException           Thrown in case the directory belongs to a connected connector
     */
    void renameDirectory(long directoryId, @Nonnull String name, @Nonnull String description) throws DirectoryNameExistsAlreadyException, DirectoryNotFoundException, InvalidOperationException;

    /**
     * Get orphaned directories, i.e. directories not referenced in any connector configuration.
     *
     * @return a list of the orphaned connected directories, if empty then no directory is orphaned
     */
    @Nonnull
    List<AtlasUserDirectory> getOrphanedDirectories();

    /**
     * Delete an orphaned connected directory. The directory must not be configured to be managed by any connected connectors.
     *
     * @param directoryId Id of the directory to remove
     * @throws InvalidOperationException       Thrown in case the user tries to delete a directory of type other than CONNECTOR
     * @throws DirectoryNotFoundException      Thrown if a directory with the name provided does not exist
     * @throws AtlasUserOperationFailedException Thrown in case the directory cannot be deleted
     */
    void deleteOrphanedDirectory(long directoryId) throws InvalidOperationException, DirectoryNotFoundException, AtlasUserOperationFailedException;

    /**
     * Makes a directory name unique within the set of connected directories.
     *
     * @param name Directory name to check
     * @return the unique directory name
     * @throws InvalidOperationException Exception thrown in case the name entered is not valid
     */
    @Nonnull
    String makeDirectoryNameUnique(@Nonnull String name) throws InvalidOperationException;

    /**
     * Returns a prefix for the application.
     *
     * @return a prefix
     */
    @Nonnull
    String getApplicationPrefix();

    /**
     * Returns the base url of the application.
     *
     * @return the base url
     */
    @Nonnull
    String getBaseUrl();

    /**
     * Check if this connector service and its fields (Connector cache, factories,...) are properly initialized.
     *
     * @return true iff this connector service if initialized
     */
    boolean isInitialized();

    /**
     * Initializes the user sync connectors.
     */
    void initUserSyncConnectors();

    /**
     * Returns the proxy for the atlas user api
     *
     * @return the atlasUserApi proxy
     */
    @Nonnull
    AtlasUserAdapter getAtlasUserAdapter();

    /**
     * @return The {@link NotificationService} object
     */
    @Nonnull
    NotificationService getNotificationService();

    /**
     * Returns the reference on the storage manager object.
     *
     * @return the {@link ConnectorStorageManager} which provides the configuration access to the connectors.
     */
    @Nonnull ConnectorStorageManager getConnectorStorageManager();

    /**
     * Fetch all directories
     *
     * @return list of all directories found
     */
    @Nonnull
    List<AtlasUserDirectory> getAllDirectories();

    /**
     * Get first writable CONNECTOR directory
     *
     * @return first writable CONNECTOR directory, if found.
     */
    long getFirstWritableDirectoryId();

    /**
     * Get directory id and directory name from string
     *
     * @return directory id and directory name
     */
    @Nonnull DirectoryIdAndName prepareDirectory(long oldId, @Nonnull String name, @Nonnull String description) throws InvalidOperationException;

    /**
     * Create a list of all connectors and return an array of maps containing the label (connector name) & value (connector unique id).
     *
     * @return A list of LabelValue objects
     */
    @Nonnull
    List<LabelValue<String, String>> getAvailableConnectorNamesAndUniqueIds();

    /**
     * Get the default connector for a given legacy id
     *
     * @param legacyId Id of the legacy connector
     * @return Uuid of the new connector
     */
    @Nullable
    String getConnectorUIDforLegacyId(int legacyId);

    /**
     * Returns the {@link ConnectorFactoryRegistry} containing all registered connector factories.
     *
     * @return The {@link ConnectorFactoryRegistry} containing all registered connector factories.
     */
    @Nonnull ConnectorFactoryRegistry getConnectorFactoryRegistry();

    /**
     * Validator for the attribute transformation part of a connector configuration; validate
     * implementations use it alongside connector-specific checks, so it must be available once the
     * service is initialized.
     */
    @Nonnull AttributeTransformationConfigValidator getAttributeTransformationConfigValidator();

    /**
     * Finds the Atlassian groups that the users' groups reference within the transformation rules are matching to and
     * determines the groups that are required for the atlassian users before synchronizing.
     *
     * @param connectorUid    the connector uid of which the required groups shall be found
     * @return Atlassian group name to atlassian group description
     * @throws ConnectorFactoryNotAvailableException if the connector is associated with an old (removed) factory-plugin
     *                                               and no other factory-plugin is available
     * @throws GeneralSyncException                  Exception that indicates that something went wrong at runtime
     */
    @Nonnull
    Map<String,String> fetchRequiredConnectorGroups(@Nonnull String connectorUid, @Nonnull RequiredGroupCheckerHolder holder) throws
            ConnectorFactoryNotAvailableException, ConfigurationFailedException, ConnectorNotFoundException, GeneralSyncException;
}
