/*
 * Stores and queries per-user synchronisation results in an ActiveObjects table. Storing
 * serialises the whole result to JSON and also copies the username, email, display name and
 * foreign id of the initial, input and resulting user into their own columns, next to the sync
 * status id, operation name and success flag. Fetching builds a filter over those columns, counts
 * the matches and reads one page ordered by ID inside a single transaction. Each result is then
 * rebuilt from its JSON and row id. The three shorter fetchResults overloads pass null for the
 * filters they omit and delegate to the full method.
 */
package de.priritor.usersync.impl;

import static de.priritor.commons.util.QueryUtil.and;
import static de.priritor.commons.util.QueryUtil.any;
import static de.priritor.commons.util.QueryUtil.containing;
import static de.priritor.commons.util.QueryUtil.or;
import static de.priritor.commons.util.QueryUtil.where;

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

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("syncUserResultRepository")
@ExportAsService
public class SyncUserResultRepositoryImpl implements SyncUserResultRepository {

    private static final Logger logger = LoggerFactory.getLogger(SyncUserResultRepositoryImpl.class);

    /**
     * ActiveObjects handle supplied by the host. The reads wrap their work in
     * executeInTransaction, while storeSyncUserResult calls create directly.
     */
    private final ActiveObjects ao;

    @Inject
    public SyncUserResultRepositoryImpl(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    @Nonnull
    public CollectionAndTotal<SyncUserResult> fetchResults(int syncStatusId, @Nullable List<AtlasUserResult.Operation> includeOperations, @Nullable String search, int offset, int count) {

        // The status id, the operation list and an OR over twelve LIKE terms are combined with
        // AND. The twelve terms cover username, email, display name and foreign id in their
        // initial, input and resulting forms, so one search string can match any of them.
        Query query = QueryUtil.create(
            and(
                where("SYNC_STATUS_ID = ?",             syncStatusId),
                any("OPERATION = ?", includeOperations),
                or(
                    where("INITIAL_USERNAME   LIKE ? ", containing(search)),
                    where("INPUT_USERNAME     LIKE ? ", containing(search)),
                    where("RESULTING_USERNAME LIKE ? ", containing(search)),

                    where("INITIAL_EMAIL   LIKE ? ", containing(search)),
                    where("INPUT_EMAIL     LIKE ? ", containing(search)),
                    where("RESULTING_EMAIL LIKE ? ", containing(search)),

                    where("INITIAL_DISPLAYNAME LIKE ? ",  containing(search)),
                    where("INPUT_DISPLAYNAME   LIKE ? ",  containing(search)),
                    where("RESULTING_DISPLAYNAME LIKE ? ", containing(search)),

                    where("INITIAL_FOREIGN_ID LIKE ? ",  containing(search)),
                    where("INPUT_FOREIGN_ID LIKE ? ",    containing(search)),
                    where("RESULTING_FOREIGN_ID LIKE ? ", containing(search))
                )
            )
        );

        // The total counts every match regardless of offset and count, so callers can page through
        // results. For example, 57 matches with offset 50 and count 10 return seven results and a
        // total of 57.
        return ao.executeInTransaction(() -> {
            int resultCount = ao.count(AoSyncUserResult.class, query);

            // The count above is taken before offset and limit are added. Ordering by ID keeps the
            // row order the same from one page request to the next.
            Query queryWithLimit = query.offset(offset).limit(count).order("ID");

            AoSyncUserResult[] aoResults = ao.find(AoSyncUserResult.class, queryWithLimit);

            // Only the JSON and the row ID are read back. The search columns exist only for
            // filtering.
            List<SyncUserResult> resultList = Arrays
                .stream(aoResults)
                .map(aoResult -> SyncUserResult.fromJsonAndId(aoResult.getResultJson(), aoResult.getID()))
                .collect(Collectors.toList());

            return new CollectionAndTotal<>(resultList, resultCount);
        });
    }


    @Override
    @Nonnull
    public CollectionAndTotal<SyncUserResult> fetchResults(int syncStatusId, int offset, int count) {
        return fetchResults(syncStatusId, null, null, offset, count);
    }


    @Override
    @Nonnull
    public CollectionAndTotal<SyncUserResult> fetchResults(int syncStatusId, @Nullable String search, int offset, int count) {
        return fetchResults(syncStatusId, null, search, offset, count);
    }


    @Override
    @Nonnull
    public CollectionAndTotal<SyncUserResult> fetchResults(int syncStatusId, @Nullable List<AtlasUserResult.Operation> includeOperations, int offset, int count) {
        return fetchResults(syncStatusId, includeOperations, null, offset, count);
    }

    @Override
    @Nullable
    public SyncUserResult findById(int id) {
        // A row that does not exist for the id yields null to the caller instead of an exception.
        return ao.executeInTransaction(() -> {
            AoSyncUserResult aoResult = ao.get(AoSyncUserResult.class, id);
            if (aoResult == null) {
                return null;
            }

            return SyncUserResult.fromJsonAndId(aoResult.getResultJson(), aoResult.getID());
        });
    }

    @Override
    public int countUserSyncResults(int syncStatusId) {
        return ao.executeInTransaction(() -> {
            // Counts every row of the given status, with no operation or search filter.
            return ao.count(AoSyncUserResult.class, "SYNC_STATUS_ID = ?", syncStatusId);
        });
    }

    @Override
    public void storeSyncUserResult(@Nonnull SyncUserResult result, int syncStatusId) {
        AtlasUserResult atlasUserResult = result.getAtlasUserResult();

        // All twelve values start as null. A user that is absent from the result therefore leaves
        // its four columns null.
        String
            initialUsername = null,
            inputUsername = null,
            resultingUsername = null,

            initialEmail = null,
            inputEmail = null,
            resultingEmail = null,

            initialDisplayname = null,
            inputDisplayname = null,
            resultingDisplayname = null,

            initialForeignId = null,
            inputForeignId = null,
            resultingForeignId = null;

        // Without an atlasUserResult, none of the user fields are filled in.
        if (atlasUserResult != null)
        {
            if (atlasUserResult.getInitialUser().isPresent())
            {
                AtlasUser initialUser = atlasUserResult.getInitialUser().get();

                initialUsername = initialUser.getName();
                // The email and full name are read from generic attributes and cast to String, so
                // an attribute holding any other type would throw ClassCastException here.
                initialEmail = (String) initialUser.get("ATTR_EMAIL").orElse(null);
                initialDisplayname = (String) initialUser.get("ATTR_FULLNAME").orElse(null);
                initialForeignId = UserSyncUtils.readForeignId(initialUser);
            }

            if (atlasUserResult.getInputUser().isPresent())
            {
                AtlasUser inputUser = atlasUserResult.getInputUser().get();

                inputUsername = inputUser.getName();
                inputEmail = (String) inputUser.get("ATTR_EMAIL").orElse(null);
                inputDisplayname = (String) inputUser.get("ATTR_FULLNAME").orElse(null);
                inputForeignId = UserSyncUtils.readForeignId(inputUser);
            }

            if (atlasUserResult.getResultingUser().isPresent())
            {
                AtlasUser resultingUser = atlasUserResult.getResultingUser().get();
                resultingUsername = resultingUser.getName();
                resultingEmail = (String) resultingUser.get("ATTR_EMAIL").orElse(null);
                resultingDisplayname = (String) resultingUser.get("ATTR_FULLNAME").orElse(null);
                resultingForeignId = UserSyncUtils.readForeignId(resultingUser);
            }
        }
        else
        {
            logger.warn("SyncUserResult contains no atlasUserResult and is not stored");
        }

        if (initialUsername != null) {
            initialUsername = initialUsername.toLowerCase();
        }

        // Each text column goes through StringUtil.nullOrToLowerCase before it is written. The
        // operation is stored by its enum name(), so a result with a null operation fails with a
        // NullPointerException before anything is created.
        ao.create(AoSyncUserResult.class,
            new DBParam("SYNC_STATUS_ID", syncStatusId),
            new DBParam("RESULT_JSON",    JSONUtil.asJson(result)),

            new DBParam("OPERATION", result.getOperation().name()),
            new DBParam("SUCCESS", result.isSuccess()),


            new DBParam("INITIAL_USERNAME",    StringUtil.nullOrToLowerCase(initialUsername)),
            new DBParam("INITIAL_EMAIL",       StringUtil.nullOrToLowerCase(initialEmail)),
            new DBParam("INITIAL_DISPLAYNAME", StringUtil.nullOrToLowerCase(initialDisplayname)),
            new DBParam("INITIAL_FOREIGN_ID",  StringUtil.nullOrToLowerCase(initialForeignId)),

            new DBParam("INPUT_USERNAME",    StringUtil.nullOrToLowerCase(inputUsername)),
            new DBParam("INPUT_EMAIL",       StringUtil.nullOrToLowerCase(inputEmail)),
            new DBParam("INPUT_DISPLAYNAME", StringUtil.nullOrToLowerCase(inputDisplayname)),
            new DBParam("INPUT_FOREIGN_ID",  StringUtil.nullOrToLowerCase(inputForeignId)),

            new DBParam("RESULTING_USERNAME",    StringUtil.nullOrToLowerCase(resultingUsername)),
            new DBParam("RESULTING_EMAIL",       StringUtil.nullOrToLowerCase(resultingEmail)),
            new DBParam("RESULTING_DISPLAYNAME", StringUtil.nullOrToLowerCase(resultingDisplayname)),
            new DBParam("RESULTING_FOREIGN_ID",  StringUtil.nullOrToLowerCase(resultingForeignId))
        );
    }
}
