/*
 * Wraps one page of a Microsoft Graph user listing. The constructor reads the parsed JSON body
 * once and keeps the next-page link. It also filters the "value" array. Entries without an id are
 * reported as a partial failure, ids already in the caller's seen set are skipped, and only
 * objects with no @odata.type or the graph user type are kept. The seen set is only read here,
 * never updated.
 */
package de.priritor.usersync.builtin.azure;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.usersync.api.SyncStatusFacade;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AzureUserResult {

    private static final Logger logger = LoggerFactory.getLogger(AzureUserResult.class);

    protected static final String VALUE = "value";
    protected static final String ODATA_TYPE_ESCAPED = "\"@odata.type\"";
    protected static final String ODATA_NEXTLINK_ESCAPED = "\"@odata.nextLink\"";

    @Nullable
    private final String nextPageUrl;

    @Nonnull
    private List<StructuredData> users = Collections.emptyList();

    AzureUserResult(@Nonnull ResponseWrapper responseWrapper, @Nonnull Set<String> seenUserIdentifiers, @Nonnull SyncStatusFacade syncStatusFacade) {
        StructuredData body = responseWrapper.getParsedJson();

        this.nextPageUrl = body.findString(ODATA_NEXTLINK_ESCAPED);

        StructuredData value = body.find(VALUE);
        // A missing or non-list value leaves the page with no users instead of failing.
        if (value != null && value.isList()) {
            this.users = parseUsers(value.asList(), seenUserIdentifiers, syncStatusFacade);
        }
    }

    @Nonnull
    private List<StructuredData> parseUsers(List<StructuredData> usersList, @Nonnull Set<String> seenUserIdentifiers, @Nonnull SyncStatusFacade syncStatusFacade) {
        return usersList.stream()
                .filter(user -> shouldProcessUser(user, seenUserIdentifiers, syncStatusFacade))
                .collect(Collectors.toList());
    }

    private boolean shouldProcessUser(@Nonnull StructuredData user, @Nonnull Set<String> seenUserIdentifiers, @Nonnull SyncStatusFacade syncStatusFacade) {
        String id = user.findString("id");
        StructuredData type = user.findOrEmpty(ODATA_TYPE_ESCAPED);

        // A missing id is reported through failPartially and the entry is dropped, so the rest of
        // the page is still processed.
        if (id == null) {
            syncStatusFacade.failPartially("id is null, that's unexpected here.", logger);
            return false;
        }

        // The duplicate check runs before the type check, so an id already seen is skipped
        // whatever its type.
        if (seenUserIdentifiers.contains(id)) {
            // already synced user, skip them
            logger.debug("Skipping already synced user {}", id);
        } else if (type.isEmpty() || Objects.equals("#microsoft.graph.user", type.asString())) {
            return true;
        } else if (logger.isTraceEnabled()) {
            logger.trace("Object with id {} is of type {}, but {} was expected.", id, type.asString(), "#microsoft.graph.user");
        }
        // Default to false
        return false;
    }

    /**
     * @return All users this result contains
     */
    @Nonnull
    List<StructuredData> getUsers() {
        return users;
    }

    /**
     * @return IDs of all users this result contains
     */
    @Nonnull
    List<String> getUserIds() {
        // The ids come from the filtered users, which all passed the id null check.
        return this.users.stream().map(user -> user.findString("id")).collect(Collectors.toList());
    }

    /**
     * @return Link to get the next page, or <code>null</code> if this was the last page.
     */
    @Nullable
    String getNextPageUrl() {
        return nextPageUrl;
    }


}
