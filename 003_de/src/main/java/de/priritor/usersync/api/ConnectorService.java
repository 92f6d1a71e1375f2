package de.priritor.usersync.api;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.impl.DirectoryIdAndName;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Keys under which a connector id and a sync status id are stored.
 */
public interface ConnectorService {

    String CONNECTOR_ID_KEY = "CONNECTOR_ID";
    String SYNCSTATUS_ID_KEY = "SYNCSTATUS_ID";

    /**
     * Create and persist a new connector with a default configuration for the specified connector (aka Directory) class
     */
    Connector create(String name) throws ConnectorFactoryNotAvailableException;

    /**
     * Create and persist a new connector with a default configuration for the specified connector (aka Directory) class
     */
    Connector create(Class<? extends Connector> connectorClass) throws ConnectorFactoryNotAvailableException;

    /**
     * Replace configuration of the given connector and persist it
     */
    Connector configure(int id, String configuration)
            throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Same as the string overload, but takes a configuration that is already parsed.
     */
    Connector configure(int id, ConnectorConfiguration configuration) throws ConnectorNotFoundException,
            ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Retrieve connector instance
     */
    Connector getConnector(int id)
            throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Get list of all connectors
     */
    Collection<Connector> getConnectors();

    /**
     * Connector ids mapped to their names.
     */
    Map<Integer, String> getConnectorIdAndName();

    void toggleSchedule(Connector connector);

    /**
     * Remove connector from list
     */
    boolean delete(int id);

    /**
     * The directory ids here are long, while connector ids are int.
     */
    boolean directoryExists(long directoryId);

    /**
     * Returns the id of the new directory. The name must not already be taken.
     */
    long createDirectory(String name, String clazz) throws DirectoryNameExistsAlreadyException;

    /**
     * The old name is passed together with the id of the directory being renamed.
     */
    void renameDirectory(long directoryId, String oldName, String newName) throws DirectoryNameExistsAlreadyException,
            DirectoryNotFoundException, InvalidOperationException;

    /**
     * Directories that are no longer linked to any connector.
     */
    List<AtlasUserDirectory> getOrphanedDirectories();

    void deleteOrphanedDirectory(long directoryId) throws InvalidOperationException, DirectoryNotFoundException,
            AtlasUserOperationFailedException;

    /**
     * Connector names and IDs of existing Connectors that might be selected.
     */
    Map<String, Integer> getAvailableConnectorNamesAndIds();

    /**
     * Maps directory ids to display names, for selection lists.
     */
    Map<Long, String> getWritableDirectoriesSelectionList();

    Map<Long, String> getAllDirectoriesSelectionList();

    ConnectorStorageManager getConnectorStorageManager();

    /**
     * Gets the directory ready for a connector and returns its id and final name.
     */
    DirectoryIdAndName prepareDirectory(long directoryId, String name) throws InvalidOperationException;

    /**
     * Returns the name, changed when needed so it does not clash with an existing directory name.
     */
    String makeDirectoryNameUnique(@Nonnull String name) throws InvalidOperationException;

}
