/*
 * Turns one user's posted sync result into a display model for a UI. The POST handler first checks
 * sys-admin privilege and then deserializes the body. It converts the resulting, initial and input
 * users into sorted key-value rows through createUserResultForUi. When a JSON diff and both the
 * initial and resulting users are present, it maps each diff node through createDiffEntry. That
 * method compares the attribute's value sets on both users, classifies the change, picks a lozenge
 * style, and builds display and download text with truncateListWithSummary and
 * createDownloadResult. sortAttributesByKeyWithCustomOrder orders user rows and diff entries the
 * same way.
 */
package de.priritor.usersync.rest;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.util.CollectionUtil;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.SetUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.helpers.LozengeStyle;
import de.priritor.usersync.api.GenericUserSyncResult;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.rest.entities.SyncStatusDiffResultEntity;
import de.priritor.usersync.util.KeyValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Named("syncStatusDiffRestResource")
@Path("/usersync/syncStatusDiff")
public class SyncStatusDiffRestResource {
    /**
     * Cap on values shown in one old/new cell. With 14 values, the first 10 are kept and a " ...
     * and 4 more" line is appended.
     */
    private static final int MAX_NUMBER_ATTR_VALUES_IN_ROW = 10;

    private final PrivilegeChecker privilegeChecker;
    /**
     * Shared header applied to every 200 response, so clients don't store or reuse a diff built
     * from a posted body.
     */
    private static final CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");

    @Inject
    public SyncStatusDiffRestResource(PrivilegeChecker privilegeChecker) {
        this.privilegeChecker = privilegeChecker;
    }

    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @POST
    public Response createSyncStatusDiffForSingleUserUpdate(String syncSingleUserResultString, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        // The privilege check runs before any input handling, so a caller without sys-admin rights
        // gets InsufficientUserPrivilegeException even for an empty body.
        privilegeChecker.checkSysAdmin(request);
        if (syncSingleUserResultString == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(" {\"message\": \"No input given\"}").build();
        }
        GenericUserSyncResult genericSingleUserResult;
        try {
            // The body is parsed as SyncUserResult and used through the GenericUserSyncResult
            // type. Any exception while parsing, such as malformed JSON, becomes a 400 response
            // instead of propagating.
            genericSingleUserResult = (GenericUserSyncResult) JSONUtil.fromJson(syncSingleUserResultString, SyncUserResult.class);
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(" {\"message\": \"Deserialse wrongD\"}").build();
        }

        // Without an AtlasUserResult there is nothing to compare. The entity constructor turns the
        // nulls into empty lists and an empty message, with ErrorType.NONE.
        if (genericSingleUserResult.getAtlasUserResult() == null) {
            SyncStatusDiffResultEntity entity = new SyncStatusDiffResultEntity(null, null, null, null, null, AtlasUserResult.ErrorType.NONE);
            return Response.ok().entity(JSONUtil.asJson(entity)).cacheControl(ccNoCache).build();
        }
        // Each user is optional. Absent users stay null here and become empty lists in the entity.
        AtlasUser resultingUser = genericSingleUserResult.getAtlasUserResult().getResultingUser().orElse(null);
        AtlasUser initialUser = genericSingleUserResult.getAtlasUserResult().getInitialUser().orElse(null);
        AtlasUser inputUser = genericSingleUserResult.getAtlasUserResult().getInputUser().orElse(null);
        String messages = null;
        List<KeyValue> resultingUserResultForUi = null;
        List<KeyValue> initialUserForUi = null;
        List<KeyValue> inputUserForUi = null;
        List<SyncStatusDiffResultEntity.DiffEntry> diffResult = null;

        if (resultingUser != null) {
            resultingUserResultForUi = createUserResultForUi(resultingUser);
        }

        if (initialUser != null) {
            initialUserForUi = createUserResultForUi(initialUser);
        }

        if (inputUser != null) {
            inputUserForUi = createUserResultForUi(inputUser);
        }

        // add messages
        Optional<List<String>> messagesOptional = genericSingleUserResult.getAtlasUserResult().getMessages();
        if (messagesOptional.isPresent()) {
            // Messages are flattened into one string, e.g. ["a", "b"] becomes "a, b".
            messages = String.join(", ", messagesOptional.get());
        }

        // add error type
        AtlasUserResult.ErrorType errorType = genericSingleUserResult.getAtlasUserResult().getErrorType();

        // The user rows, messages and error type are built before this check, so they are returned
        // whether or not a diff exists.
        final Optional<JsonNode> diffJsonOptional = genericSingleUserResult.getAtlasUserResult().getDiff();
        // without a JSON diff, only the user data is shown
        if (!diffJsonOptional.isPresent()) {
            // An explicit empty diff list is sent; user rows that are null are replaced by empty
            // lists in the entity constructor.
            return Response.ok().entity(JSONUtil.asJson(new SyncStatusDiffResultEntity(
                    Collections.emptyList(),
                    resultingUserResultForUi,
                    initialUserForUi,
                    inputUserForUi,
                    messages,
                    errorType
            ))).cacheControl(ccNoCache).build();
        }

        // if there is a diff, we can show the diff
        if (initialUser != null && resultingUser != null) {
            // Diff values are read from both users, so both must exist. Otherwise diffResult stays
            // null and the entity substitutes an empty list.
            JsonNode diffJson = diffJsonOptional.get();
            // Each patch node yields at most one entry. Skipped nodes come back as null and are
            // dropped. distinct relies on DiffEntry.equals to collapse identical entries when
            // several operations touch the same attribute and produce the same values and op. The
            // result is then sorted by UI name.
            diffResult = StreamSupport.stream(diffJson.spliterator(), false)
                    .map(node -> createDiffEntry(resultingUser, initialUser, node))
                    .filter(Objects::nonNull)
                    .distinct()
                    .sorted((e1, e2) -> sortAttributesByKeyWithCustomOrder(e1.getKey(), e2.getKey()))
                    .collect(Collectors.toList());
        }

        // Reached only when a diff exists. diffResult is still null if either the initial or
        // resulting user was missing.
        return Response.ok().entity(JSONUtil.asJson(new SyncStatusDiffResultEntity(
                diffResult,
                resultingUserResultForUi,
                initialUserForUi,
                inputUserForUi,
                messages,
                errorType
        ))).cacheControl(ccNoCache).build();
    }


    /**
     * Converts {@link AtlasUser} to
     * a list of key-value pairs for the UI.
     * Raw atlasuser keys are replaced with pretty names.
     */
    @Nonnull
    private static List<KeyValue> createUserResultForUi(AtlasUser atlasUser) {
        // The timestamp attribute is dropped. Keys are mapped to UI names before sorting, so the
        // custom order compares pretty names such as "Username" rather than raw keys. Values are
        // joined by CollectionUtil.formatAsString.
        return atlasUser.getAttributeKeys().stream()
                // skip timestamp
                .filter(key -> !key.equals("ATLAS_USER_TIMESTAMP"))
                .map(key -> new KeyValue(AtlasUserKeys.getNameForUi(key), CollectionUtil.formatAsString(atlasUser.getAttributeValues(key))))
                .sorted((e1, e2) -> sortAttributesByKeyWithCustomOrder(e1.getKey(), e2.getKey()))
                .collect(Collectors.toList());
    }


    /**
     * Converts a JSON node to a DiffEntry.
     *
     * @return null if the diff entry should be skipped
     */
    @Nullable
    private SyncStatusDiffResultEntity.DiffEntry createDiffEntry(@Nonnull AtlasUser resultingUser, @Nonnull AtlasUser initialUser, @Nonnull JsonNode node) {
        // A node lacking "op" or "path" falls through to return null, and the caller filters it
        // out.
        if (node.has("op") && node.has("path")) {
            String op = node.get("op").asText();
            String path = node.get("path").asText();

            // we skip reference entries
            if (path.startsWith("/reference")) {
                // Any path under "/reference" produces no row.
                return null;
            }

            // The leading slash yields an empty first element, so "/p/KEY/0" splits into ["", "p",
            // "KEY", "0"] and element 2 is the attribute key.
            String[] attrArr = path.split("/");

            // skip if something is wrong with the array
            if (attrArr.length < 3) {
                // A path like "/p" gives only ["", "p"], with no key to read, so it is skipped.
                return null;
            }
            String attr = attrArr[2];

            // skip timestamp
            if (attr.equals("ATLAS_USER_TIMESTAMP")) {
                return null;
            }

            // show values of initial user
            List<String> oldValues = initialUser.getAttributeValues(attr)
                    .stream()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toList());

            // show values of resulting user
            List<String> newValues = resultingUser.getAttributeValues(attr)
                    .stream()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toList());

            // truncate if too many values
            oldValues = truncateListWithSummary(oldValues);
            // Both sides are sorted case-insensitively and then truncated, so a cell always lists
            // the alphabetically first ten values.
            newValues = truncateListWithSummary(newValues);

            // Formatting happens after truncation, so the " ... and N more" line appears inside
            // the cell text.
            String oldValue = CollectionUtil.formatAsString(oldValues);
            String newValue = CollectionUtil.formatAsString(newValues);

            // The untruncated sets drive the added, removed and unchanged breakdown, so the
            // download text lists every value even when the cells are cut short.
            final Set<String> initialSet = initialUser.getAttributeValues(attr);
            final Set<String> resultingSet = resultingUser.getAttributeValues(attr);

            // ADDED values
            final String addedValues = SetUtil.difference(resultingSet, initialSet)
                    .stream()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.joining("\n"));
            // REMOVED values
            final String removedValues = SetUtil.difference(initialSet, resultingSet)
                    .stream()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.joining("\n"));

            // UNCHANGED values
            final String unchangedValues = SetUtil.intersect(initialSet, resultingSet)
                    .stream()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.joining("\n"));

            // If at least one of the values is multivalued
            if (initialSet.size() > 1 || resultingSet.size() > 1) {
                // REMOVED and ADDED operations
                if (!addedValues.isEmpty() && !removedValues.isEmpty()) {
                    // For multi-valued attributes the patch op is replaced by one derived from the
                    // set differences. {a,b} to {b,c} gives added "c" and removed "a", which
                    // becomes "ADDED and REMOVED". If neither difference is non-empty, the patch
                    // op is kept; single-valued attributes always keep it.
                    op = "ADDED and REMOVED";
                } else if (!addedValues.isEmpty()) {
                    op = "ADD";
                }
                // REMOVED operation
                else if (!removedValues.isEmpty()) {
                    op = "REMOVED";
                }
            }

            // styling for nice lozenges
            String style = LozengeStyle.GREY.getStyle();
            // Ops are compared case-insensitively, so a patch "replace" or "add" matches. Any
            // other op, such as "remove" or "move", keeps the GREY default.
            if (op.equalsIgnoreCase("REPLACE")) {
                style = LozengeStyle.ORANGE.getStyle();
            } else if (op.equalsIgnoreCase("ADD")) {
                style = LozengeStyle.GREEN.getStyle();
            } else if (op.equalsIgnoreCase("REMOVED")) {
                style = LozengeStyle.RED.getStyle();
            } else if (op.equalsIgnoreCase("ADDED and REMOVED")) {
                style = LozengeStyle.PURPLE.getStyle();
            }

            // The key is the UI name, which is what the caller sorts on. The multi-value flag uses
            // the same size test as the op derivation above.
            return new SyncStatusDiffResultEntity.DiffEntry(AtlasUserKeys.getNameForUi(attr),
                    oldValue,
                    newValue,
                    op,
                    style,
                    initialSet.size() > 1 || resultingSet.size() > 1,
                    String.join("\n", addedValues),
                    String.join("\n", removedValues),
                    String.join("\n", unchangedValues),
                    createDownloadResult(addedValues, removedValues, unchangedValues)
            );
        }

        // Nodes without both "op" and "path" give no entry.
        return null;
    }

    /**
     * Truncates a list of strings if it is longer than `MAX_NUMBER_ATTR_VALUES_IN_ROW`
     */
    @Nonnull
    private static List<String> truncateListWithSummary(@Nonnull List<String> values) {
        // Lists of ten or fewer values are returned unchanged. With 12 values, the result holds
        // the first 10 plus " ... and 2 more", 11 elements in total.
        if (values.size() > MAX_NUMBER_ATTR_VALUES_IN_ROW) {
            int oldSize = values.size();
            values = values.subList(0, MAX_NUMBER_ATTR_VALUES_IN_ROW);
            values.add(" ... and " + (oldSize - MAX_NUMBER_ATTR_VALUES_IN_ROW) + " more");
        }
        return values;
    }


    /**
     * Creates a formatted string of added, removed and unchanged values
     * to be downloaded
     */
    @Nonnull
    private static String createDownloadResult(@Nonnull String addedValues, @Nonnull String removedValues, @Nonnull String unchangedValues) {
        // Each section is a heading, an underline, a blank line, the newline-joined values and two
        // blank lines. An empty section leaves only its heading.
        return "Added\n" +
                "=====\n\n" +
                addedValues + "\n\n\n" +
                "Removed\n" +
                "=======\n\n" +
                removedValues + "\n\n\n" +
                "Unchanged\n" +
                "========\n\n" +
                unchangedValues + "\n";
    }

    /**
     * Sorts attributes by key with a custom order
     * This is just for display.
     * The order is: Username, Firstname, Lastname, Fullname, Email, Groups
     */
    private static int sortAttributesByKeyWithCustomOrder(@Nonnull String key1, @Nonnull String key2) {
        // Known pretty names come first in this fixed order, and any other key follows them,
        // ordered by case-sensitive natural String order. Comparing "Email" with "Department"
        // returns -1 because only "Email" is known. "Groups" still sorts before any unknown key.
        List<String> order = Arrays.asList("Username", "Firstname", "Lastname", "Fullname", "Email", "Groups");
        int index1 = order.indexOf(key1);
        int index2 = order.indexOf(key2);
        if (index1 != -1 && index2 != -1) {
            return Integer.compare(index1, index2);
        } else if (index1 != -1) {
            return -1;
        } else if (index2 != -1) {
            return 1;
        } else {
            return key1.compareTo(key2);
        }
    }
}
