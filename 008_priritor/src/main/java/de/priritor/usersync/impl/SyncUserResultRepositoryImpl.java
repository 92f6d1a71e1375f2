/*
 * Persists and queries per-user sync results with ActiveObjects, one row per result tied to a sync
 * status ID. storeSyncUserResult serializes the whole result to JSON and also copies the username,
 * email, display name and foreign ID of the initial, input and resulting user into separate
 * lowercased columns. The fetchResults overloads all funnel into the five-argument variant, which
 * filters on those columns and rebuilds each result from its stored JSON and row ID. Reads run
 * inside ActiveObjects transactions, while the write calls ao.create directly.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.QueryUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.CollectionAndTotal;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.SyncUserResultRepository;
import de.priritor.usersync.util.UserSyncUtils;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered under a fixed bean name and exported as an OSGi service, so other components can
 * obtain it through the SyncUserResultRepository interface.
 */
@Named("syncUserResultRepository")
@ExportAsService
public class SyncUserResultRepositoryImpl implements SyncUserResultRepository {

	private static final Logger logger = LoggerFactory.getLogger(SyncUserResultRepositoryImpl.class);

	private final ActiveObjects ao;

	@Inject
	public SyncUserResultRepositoryImpl(@ComponentImport ActiveObjects ao) {
		this.ao = ao;
	}

	/**
	 * The filter ANDs three conditions: the sync status ID, any of the requested operations, and a
	 * search text matched with LIKE against the twelve user columns, where a hit in any one column
	 * is enough.
	 */
	@Override
	public @Nonnull CollectionAndTotal<SyncUserResult> fetchResults(int syncStatusId,
			@Nullable List<AtlasUserResult.Operation> includeOperations, @Nullable String search, int offset, int count) {
		
		Query query =
			QueryUtil.create(
				QueryUtil.and(
					QueryUtil.where("SYNC_STATUS_ID = ?", syncStatusId),
					QueryUtil.any("OPERATION = ?", includeOperations),
					QueryUtil.or(
						QueryUtil.where("INITIAL_USERNAME   LIKE ? ", QueryUtil.containing(search)),
						QueryUtil.where("INPUT_USERNAME     LIKE ? ", QueryUtil.containing(search)),
						QueryUtil.where("RESULTING_USERNAME LIKE ? ", QueryUtil.containing(search)),
						QueryUtil.where("INITIAL_EMAIL   LIKE ? ", QueryUtil.containing(search)),
						QueryUtil.where("INPUT_EMAIL     LIKE ? ", QueryUtil.containing(search)),
						QueryUtil.where("RESULTING_EMAIL LIKE ? ", QueryUtil.containing(search)),
						QueryUtil.where("INITIAL_DISPLAYNAME LIKE ? ", QueryUtil.containing(search)),
						QueryUtil.where("INPUT_DISPLAYNAME   LIKE ? ", QueryUtil.containing(search)),
						QueryUtil.where("RESULTING_DISPLAYNAME LIKE ? ", QueryUtil.containing(search)),
						QueryUtil.where("INITIAL_FOREIGN_ID LIKE ? ", QueryUtil.containing(search)),
						QueryUtil.where("INPUT_FOREIGN_ID LIKE ? ", QueryUtil.containing(search)),
						QueryUtil.where("RESULTING_FOREIGN_ID LIKE ? ", QueryUtil.containing(search))
				
					)
				)
			);

		// The total and the page come from the same filter inside one transaction, so the returned
		// total counts every match while the list holds at most count items.
		return ao.executeInTransaction(() -> {
			int resultCount = ao.count(AoSyncUserResult.class, query);

			// Offset and limit are added only after counting, so the total is not capped by the
			// page. Ordering by ID keeps pages stable: offset 20 and count 10 return the 21st to
			// 30th matching rows by ID.
			Query queryWithLimit = query.offset(offset).limit(count).order("ID");
			AoSyncUserResult[] aoResults = ao.find(AoSyncUserResult.class, queryWithLimit);

			// Only the JSON column and the row ID are read back, so the user columns serve only
			// for filtering.
			List<SyncUserResult> resultList =
				Arrays.stream(aoResults)
					.map(
						aoResult ->
							SyncUserResult.fromJsonAndId(aoResult.getResultJson(), aoResult.getID()))
					.collect(Collectors.toList());

			return new CollectionAndTotal<>(resultList, resultCount);
		});
	}

	/**
	 * The convenience overloads pass null for the filters they omit, which leaves it to QueryUtil
	 * how a null operation list or search text shapes the query.
	 */
	@Override
	public @Nonnull CollectionAndTotal<SyncUserResult> fetchResults(int syncStatusId, int offset, int count) {
		return fetchResults(syncStatusId, null, null, offset, count);
	}
	
	@Override
	public @Nonnull CollectionAndTotal<SyncUserResult> fetchResults(int syncStatusId, @Nullable String search, int offset, int count) {
		return fetchResults(syncStatusId, null, search, offset, count);
	}
	
	@Override
	public @Nonnull CollectionAndTotal<SyncUserResult> fetchResults(int syncStatusId, @Nullable List<AtlasUserResult.Operation> includeOperations, int offset, int count) {
		return fetchResults(syncStatusId, includeOperations, null, offset, count);
	}
	
	@Override
	public @Nullable SyncUserResult findById(int id) {
		return ao.executeInTransaction(
			() -> {
				// ao.get yields null for an unknown ID, and that null is passed on to the caller
				// instead of raising an error.
				AoSyncUserResult aoResult = ao.get(AoSyncUserResult.class, id);
				if (aoResult == null) {
					return null;
				}

				return SyncUserResult.fromJsonAndId(aoResult.getResultJson(), aoResult.getID());
			});
	}

	@Override
	public int countUserSyncResults(int syncStatusId) {
		// Counts every result of the status, regardless of operation or search text.
		return ao.executeInTransaction(
			() -> ao.count(AoSyncUserResult.class, "SYNC_STATUS_ID = ?", syncStatusId));
	}

	/**
	 * Flattens the three optional user snapshots of the result into searchable columns, then
	 * inserts one row holding them, the operation name, the success flag and the full JSON.
	 */
	@Override
	public void storeSyncUserResult(@Nonnull SyncUserResult result, int syncStatusId) {
		AtlasUserResult atlasUserResult = result.getAtlasUserResult();

		String initialUsername = null;
		String inputUsername = null;
		String resultingUsername = null;
		String initialEmail = null;
		String inputEmail = null;
		String resultingEmail = null;
		String initialDisplayname = null;
		String inputDisplayname = null;
		String resultingDisplayname = null;
		String initialForeignId = null;
		String inputForeignId = null;
		String resultingForeignId = null;

		if (atlasUserResult != null) {

			// Each snapshot is read on its own, so an absent one leaves its four columns null.
			// Email and display name come from the ATTR_EMAIL and ATTR_FULLNAME attributes, cast
			// to String.
			if (atlasUserResult.getInitialUser().isPresent()) {
				AtlasUser initialUser = atlasUserResult.getInitialUser().get();
				initialUsername = initialUser.getName();
				initialEmail = (String) initialUser.get("ATTR_EMAIL").orElse(null);
				initialDisplayname = (String) initialUser.get("ATTR_FULLNAME").orElse(null);
				initialForeignId = UserSyncUtils.readForeignId(initialUser);
			}
			
			if (atlasUserResult.getInputUser().isPresent()) {
				AtlasUser inputUser = atlasUserResult.getInputUser().get();
				inputUsername = inputUser.getName();
				inputEmail = (String) inputUser.get("ATTR_EMAIL").orElse(null);
				inputDisplayname = (String) inputUser.get("ATTR_FULLNAME").orElse(null);
				inputForeignId = UserSyncUtils.readForeignId(inputUser);
			}

			if (atlasUserResult.getResultingUser().isPresent()) {
				AtlasUser resultingUser = atlasUserResult.getResultingUser().get();
				resultingUsername = resultingUser.getName();
				resultingEmail = (String) resultingUser.get("ATTR_EMAIL").orElse(null);
				resultingDisplayname = (String) resultingUser.get("ATTR_FULLNAME").orElse(null);
				resultingForeignId = UserSyncUtils.readForeignId(resultingUser);
			}

		} else {
			logger.warn("SyncUserResult contains no atlasUserResult and is not stored");
		}

		if (initialUsername != null) {
			initialUsername = initialUsername.toLowerCase();
		}

		// Every user column is stored lowercased through StringUtil.nullOrToLowerCase, and the
		// operation is stored by its enum name.
		ao.create(
			AoSyncUserResult.class,
			new DBParam("SYNC_STATUS_ID", syncStatusId),
			new DBParam("RESULT_JSON", JSONUtil.asJson(result)),
			new DBParam("OPERATION", result.getOperation().name()),
			new DBParam("SUCCESS", result.isSuccess()),
			new DBParam("INITIAL_USERNAME", StringUtil.nullOrToLowerCase(initialUsername)),
			new DBParam("INITIAL_EMAIL", StringUtil.nullOrToLowerCase(initialEmail)),
			new DBParam("INITIAL_DISPLAYNAME", StringUtil.nullOrToLowerCase(initialDisplayname)),
			new DBParam("INITIAL_FOREIGN_ID", StringUtil.nullOrToLowerCase(initialForeignId)),
			new DBParam("INPUT_USERNAME", StringUtil.nullOrToLowerCase(inputUsername)),
			new DBParam("INPUT_EMAIL", StringUtil.nullOrToLowerCase(inputEmail)),
			new DBParam("INPUT_DISPLAYNAME", StringUtil.nullOrToLowerCase(inputDisplayname)),
			new DBParam("INPUT_FOREIGN_ID", StringUtil.nullOrToLowerCase(inputForeignId)),
			new DBParam("RESULTING_USERNAME", StringUtil.nullOrToLowerCase(resultingUsername)),
			new DBParam("RESULTING_EMAIL", StringUtil.nullOrToLowerCase(resultingEmail)),
			new DBParam("RESULTING_DISPLAYNAME", StringUtil.nullOrToLowerCase(resultingDisplayname)),
			new DBParam("RESULTING_FOREIGN_ID", StringUtil.nullOrToLowerCase(resultingForeignId)));
	}
}
