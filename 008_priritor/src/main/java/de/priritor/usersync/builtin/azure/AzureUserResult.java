/*
 * Parses one page of a Graph user listing from an HTTP response and keeps only the users the sync
 * still has to process. The constructor reads the next-page link and hands the value array to
 * parseUsers, which applies shouldProcessUser to each entry. Rejected entries are dropped, and a
 * missing id is reported to the SyncStatusFacade as a partial failure. The kept entries stay as
 * raw JSON nodes until getUsers or getUserIds converts them on each call.
 */
package de.priritor.usersync.builtin.azure;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.util.Tuple;
import de.priritor.usersync.api.SyncStatusFacade;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AzureUserResult {

    private static final Logger logger = LoggerFactory.getLogger(AzureUserResult.class);

    private static final String VALUE = "value";

    private static final String ODATA_TYPE = "@odata.type";
    private static final String ODATA_NEXT_LINK = "@odata.nextLink";

    /**
     * If present, this is the URL to fetch the next page of user data from.
     */
    @Nullable
    private final String nextPageUrl;

    @Nonnull
    private List<JsonNode> users = Collections.emptyList();


    /**
     * Constructs an instance with the specified HTTP response to parse.
     */
    AzureUserResult(
            @Nonnull ResponseWrapper responseWrapper,
            @Nonnull Set<String> seenUserIdentifiers,
            @Nonnull SyncStatusFacade syncStatusFacade
    ) {
        final JsonNode body = responseWrapper.getBodyAsJsonNode();

        // path never returns null. When the link is missing it yields a missing node whose text is
        // an empty string, so on the last page this field holds "" rather than null.
        this.nextPageUrl = body.path(ODATA_NEXT_LINK).asText();

        final JsonNode valueNode = body.path(VALUE);
        // When value is absent or not an array, users keeps its empty default list.
        if (valueNode != null && valueNode.isArray()) {
            this.users = parseUsers(valueNode, seenUserIdentifiers, syncStatusFacade);
        }
    }


    @Nonnull
    private List<JsonNode> parseUsers(
            @Nonnull JsonNode usersArray,
            @Nonnull Set<String> seenUserIdentifiers,
            @Nonnull SyncStatusFacade syncStatusFacade
    ) {
        final List<JsonNode> filteredUsers = new ArrayList<>();
        for (JsonNode user : usersArray) {
            if (shouldProcessUser(user, seenUserIdentifiers, syncStatusFacade)) {
                filteredUsers.add(user);
            }
        }

        return filteredUsers;
    }

    private boolean shouldProcessUser(
            @Nonnull JsonNode user,
            @Nonnull Set<String> seenUserIdentifiers,
            @Nonnull SyncStatusFacade syncStatusFacade
    ) {
        final String id = user.path("id").asText();
        if (StringUtil.isNullOrEmpty(id)) {
            syncStatusFacade.failPartially("id is null or empty, that's unexpected here.", logger);
            return false;
        }

        // The set is only read here; adding ids to it is up to the caller that owns it.
        if (seenUserIdentifiers.contains(id)) {
            logger.debug("Skipping already synced user {}", id);
            return false;
        }

        final String type = user.path(ODATA_TYPE).asText();
        // A missing type yields an empty string and is accepted; only an explicitly given type
        // other than the Graph user type causes the entry to be dropped.
        if (type != null && !type.isEmpty() && !Objects.equals("#microsoft.graph.user", type)) {
            if (logger.isTraceEnabled()) {
                logger.trace("Object with id {} is of type {}, but #microsoft.graph.user was expected.", id, type);
            }

            return false;
        }

        return true;
    }


    @Nonnull
    List<Tuple<String, StructuredData>> getUsers() {
        // Each call serializes every kept node back to JSON and parses it into StructuredData,
        // pairing it with the user's id text.
        return users
                .stream()
                .map(u -> new Tuple<>(
                        u.path("id").asText(),
                        StructuredData.parseJson(JSONUtil.asJson(u))
                ))
                .collect(Collectors.toList());
    }

    @Nonnull
    List<String> getUserIds() {
        return users
                .stream()
                .map(u -> u.path("id").asText())
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Nullable
    String getNextPageUrl() {
        return this.nextPageUrl;
    }
}
