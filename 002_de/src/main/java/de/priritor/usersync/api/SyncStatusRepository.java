package de.priritor.usersync.api;

import de.priritor.usersync.impl.SyncStatusAoProxy;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Stores the status of sync runs per connector, including legacy status entries kept apart from
 * the general ones.
 */
public interface SyncStatusRepository {

	SyncStatusAoProxy create(String connectorUid);

	/**
	 * Use for Testing
	 * @param connectorUid
	 * @param name
	 */
	SyncStatusAoProxy create(String connectorUid, @Nonnull String name);

	Optional<SyncStatusAoProxy> get(int syncStatusId);

	/**
	 * The return type is not Optional, unlike get by id.
	 */
	SyncStatusAoProxy getLast(String connectorUid);

	List<SyncStatusAoProxy> getAll();

	List<SyncStatus> getRunningOrNew();

	/**
	 * get all sync status entities for the given connector
	 * @param connectorUid
	 * @param startAtIndex
	 * @param stopAfterCount
	 */
	List<SyncStatusAoProxy> getAllForConnector(String connectorUid, int startAtIndex, int stopAfterCount);

	int countForConnector(String connectorUid);

	boolean isRunning(String connectorUid);

	boolean delete(int id);

	/**
	 * Deletes all SyncStatuses which exceed keepCount
	 * @param connectorUid
	 * @param keepCount
	 * @return count of the deleted syncStatuses
	 */
	int cleanup(String connectorUid, int keepCount);

	/**
	 * Expected to be used for deleting general stored status. Does not affect legacy status 
	 * @param olderThanTimeStamp all entities older than this timestamp will be deleted
	 * @return count of the deleted syncStatuses
	 */
	int cleanup(long olderThanTimeStamp);

	/**
	 * Delete old legacy status
	 * @param olderThanTimeStamp all entities older than this timestamp will be deleted
	 * @return count of the deleted syncStatuses
	 */
	int cleanupLegacy(long olderThanTimeStamp);

	/**
	 * count all stored results for a sync user
	 */
	int countSyncUserResults();

	/**
	 * count all legacy status information
	 */
	int countLegacySyncStatus();

	/**
	 * Mark all syncs which are not finished but which are also no longer alive and
	 * therefore not finishing in the foreseeable future as dead. 
	 */
	void markSyncsAsDeadIfNeeded();


	/**
	 * only for performancetests
	 * @param desiredCount
	 * @param connectorUid
	 **/
	int generateDummyEntriesForStatusRepoAndOtherTables(int desiredCount, @Nonnull String connectorUid);

}
