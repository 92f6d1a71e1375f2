package de.priritor.usersync.api;

import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Every fetch returns one page plus the total count of all matching results, so the total can
 * exceed the page size.
 */
public interface SyncUserResultRepository {

	/**
	 * @param syncStatusId
	 * 		ID of SyncStatus
	 * @param operations
	 * 		{@link List} of {@link AtlasUserResult.Operation}
	 * @param startIndex
	 * 		startIndex of results to fetch
	 * @param pageSize
	 * 		pagesize of results to fetch
	 */
	@Nonnull
	CollectionAndTotal<SyncUserResult> fetchResults(int syncStatusId, @Nullable List<AtlasUserResult.Operation> operations, @Nullable String search, int startIndex, int pageSize);

	/**
	 * Same as the overload with search, without a search filter.
	 */
	@Nonnull
	CollectionAndTotal<SyncUserResult> fetchResults(int syncStatusId, @Nullable List<AtlasUserResult.Operation> operations, int startIndex, int pageSize);


	/**
	 * return all SyncUserResults for a given sync status id.
	 *
	 * @param syncStatusId
	 * 		ID of SyncStatus
	 */
	@Nonnull
	CollectionAndTotal<SyncUserResult> fetchResults(int syncStatusId, int startIndex, int pageSize);

	/**
	 * Filters by the search text only, over all operations.
	 */
	@Nonnull
	CollectionAndTotal<SyncUserResult> fetchResults(int syncStatusId, @Nullable String search, int startIndex, int pageSize);

	/**
	 * find a single SyncUserResult by it's id.
	 *
	 * @param id
	 * 		{@link SyncUserResult#getId()}.
	 */
	@Nullable
	SyncUserResult findById(int id);

	/**
	 * Counts every result of the sync status, independent of any page, operation or search filter.
	 */
	int countUserSyncResults(int syncStatusId);

	/**
	 * Persist SyncUserResult.
	 *
	 * @param result
	 * 		The SyncUserResult
	 * @param syncStatusId
	 * 		Id of Parent the SyncStatus where this SyncUserResult belongs to.
	 */
	void storeSyncUserResult(SyncUserResult result, int syncStatusId);
}
