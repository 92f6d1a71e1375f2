/*
 * Exposes the SCIM 2.0 Users endpoints of one connector, chosen by the connectorId path segment:
 * list, get, create, replace, patch and delete. Each handler passes a lambda to handleScimRequest.
 * The lambda receives the SCIM connector and a SyncStatusFacade, checks the path id and body,
 * calls the matching connector method and serialises its result as JSON. Create, replace and patch
 * map the connector's AtlasUserResult.Operation to an HTTP status and promote the sync status to
 * SUCCESS unless a failure was already recorded. The methods declare ScimExceptionWrapper, the
 * type ScimExceptionMapper converts into SCIM error bodies.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.NotImplementedException;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.data.ListStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.util.Tuple;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.builtin.scim.exception.ScimExceptionWrapper;
import de.priritor.usersync.builtin.scim.user.ScimCoreUser;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("usersync/connector/{connectorId}/scim/v2/Users")
@UnrestrictedAccess
@Component
public class UserResource extends AbstractResource {
    private static final Logger logger = LoggerFactory.getLogger(UserResource.class);

    private static final String PATH_PARAM_USER_ID = "userId";
    /**
     * Shared by the id checks in getUser, updateUser, patchUser and deleteUser, so every endpoint
     * reports a missing id with the same text.
     */
    private static final String MESSAGE_USER_ID_MUST_NOT_BE_EMPTY = "UserId must not be empty";


    /**
     * All four dependencies go straight to AbstractResource; this class keeps no fields of its own
     * besides constants.
     */
    @Inject
    public UserResource(@Nonnull ConnectorService connectorService,
                        @Nonnull PrivilegeChecker privilegeChecker,
                        @Nonnull LicenseChecker licenseChecker,
                        @Nonnull SyncStatusRepository syncStatusRepository) {
        super(connectorService,
              privilegeChecker,
              licenseChecker,
              syncStatusRepository);
    }


    /**
     * Shared ending of create, replace and patch. The HTTP status comes from the connector's
     * reported operation, and the body is the returned user serialised as JSON.
     */
    @Nonnull
    private Response logAndReturnResponse(@Nonnull Tuple<ScimCoreUser, AtlasUserResult.Operation> result,
                                          @Nonnull SyncStatusFacade syncStatusFacade) {
        Response.Status status = operationToStatus(result.right());
        String responseBody = JSONUtil.asJson(result.left());

        // If the sync status has not been set to something else, we set it to success
        if (syncStatusFacade.getSyncStatus() != null && (syncStatusFacade.getSyncStatus().getSyncStatusResult() != SyncStatus.Result.FAILED && syncStatusFacade.getSyncStatus()
                                                                                                                                                             .getSyncStatusResult() != SyncStatus.Result.PARTIALLY_FAILED)) {
            // Runs only when a sync status exists and its result is neither FAILED nor
            // PARTIALLY_FAILED. A status already marked PARTIALLY_FAILED during the connector call
            // therefore stays that way, while any other result is replaced by SUCCESS.
            syncStatusFacade.getSyncStatus().setSyncStatusResult(SyncStatus.Result.SUCCESS);
        }

        return Response.status(status).entity(responseBody).cacheControl(ccNoCache).build();
    }

    /**
     * Examples: ADDED gives 201, UPDATED and NOT_MODIFIED give 200, FILTERED and DELETED give 204,
     * and FAILED gives 500. Any operation not listed here falls through to 400.
     */
    @Nonnull
    protected static Response.Status operationToStatus(@Nonnull AtlasUserResult.Operation operation) {
        switch (operation) {
            case ADDED:
                return Response.Status.CREATED;
            case UPDATED:
            case NOT_MODIFIED:
                return Response.Status.OK;
            case FILTERED:
            case DELETED:
                return Response.Status.NO_CONTENT;
            case FAILED:
                return Response.Status.INTERNAL_SERVER_ERROR;
            default:
                return Response.Status.BAD_REQUEST;
        }
    }

    /**
     * startIndex and count are primitive ints, so JAX-RS passes 0 when they are absent. Both are
     * then clamped by ScimRequestUtils, so an absent startIndex and an absent count each become 0.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response getUsers(@Context @Nonnull HttpServletRequest request,
                             @PathParam("connectorId") @Nullable String connectorId,
                             @QueryParam("startIndex") int startIndex,
                             @QueryParam("count") int count,
                             @QueryParam("attributes") @Nullable String attributes,
                             @QueryParam("excludedAttributes") @Nullable String excludedAttributes,
                             @QueryParam("filter") @Nullable String filter) throws
                                                                            ScimExceptionWrapper {
        // Read endpoints pass no body and false as the flag. The write endpoints below pass true.
        return this.handleScimRequest(connectorId, request, null, false, ((scimConnector, syncStatusFacade) -> {
            if (logger.isTraceEnabled()) {
                logger.trace("--> GET /Users/ - startIndex: {}, count: {}, filter: {}", startIndex, count, filter);
            }
            // Example: startIndex=1&count=10 reaches the connector as 0 and 10 (zero-based offset,
            // page size). An absent filter reaches it as null.
            ListResponse listResponse = scimConnector.getUsers(ScimRequestUtils.parseStartIndex(startIndex),
                                                               ScimRequestUtils.parseCount(count),
                                                               ScimRequestUtils.parseFilter(filter),
                                                               ScimRequestUtils.parseMultiValuedAttributes(attributes),
                                                               ScimRequestUtils.parseMultiValuedAttributes(
                                                                       excludedAttributes),
                                                               syncStatusFacade);
            if (logger.isTraceEnabled()) {
                logger.trace("Returned {} users", listResponse.getResources().size());
            }
            // The whole list response, including its resources, is serialised as the 200 body and
            // marked not cacheable.
            return Response.ok(JSONUtil.asJson(listResponse)).cacheControl(ccNoCache).build();
        }));
    }

    @GET
    @Path("/{userId}")
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response getUser(@Context @Nonnull HttpServletRequest request,
                            @PathParam("connectorId") @Nullable String connectorId,
                            @PathParam(PATH_PARAM_USER_ID) @Nullable String userId,
                            @QueryParam("attributes") @Nullable String attributes,
                            @QueryParam("excludedAttributes") @Nullable String excludedAttributes) throws
                                                                                                   ScimExceptionWrapper {
        return this.handleScimRequest(connectorId, request, null, false, ((scimConnector, syncStatusFacade) -> {
            // The id is checked inside the lambda, before the connector is called. A missing or
            // empty id becomes a SCIM noTarget bad request.
            if (userId == null || userId.isEmpty()) {
                throw BadRequestException.noTarget(MESSAGE_USER_ID_MUST_NOT_BE_EMPTY);
            }
            else {
                if (logger.isTraceEnabled()) {
                    // The caller-supplied id is sanitised before it is logged.
                    logger.trace("--> GET /Users/{} ", StringUtil.sanitize(userId));
                }

                // The attributes and excludedAttributes lists tell the connector which user
                // attributes to include or leave out.
                ScimCoreUser scimUser = scimConnector.getUser(userId,
                                                              ScimRequestUtils.parseMultiValuedAttributes(attributes),
                                                              ScimRequestUtils.parseMultiValuedAttributes(
                                                                      excludedAttributes),
                                                              syncStatusFacade);
                if (logger.isTraceEnabled()) {
                    logger.trace("Returned user with id {}", StringUtil.sanitize(userId));
                }
                return Response.ok(JSONUtil.asJson(scimUser)).cacheControl(ccNoCache).build();
            }
        }));
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    @Consumes({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response createUser(@Context @Nonnull HttpServletRequest request,
                               @PathParam("connectorId") @Nullable String connectorId,
                               @QueryParam("attributes") @Nullable String attributes,
                               @QueryParam("excludedAttributes") @Nullable String excludedAttributes,
                               @Nullable String resourceString) throws ScimExceptionWrapper {
        // The raw body is passed to handleScimRequest as well as being parsed below.
        return this.handleScimRequest(connectorId, request, resourceString, true, ((scimConnector, syncStatusFacade) -> {

            // An empty body is rejected as invalidValue before any JSON parsing.
            if (resourceString == null || resourceString.isEmpty()) {
                throw BadRequestException.invalidValue("Request contains no resource string");
            }
            else {
                StructuredData data = StructuredData.parseJson(resourceString);
                // The connector returns both the resulting user and the operation it performed.
                // The operation decides between 201, 200 and 204 in logAndReturnResponse.
                Tuple<ScimCoreUser, AtlasUserResult.Operation> result = scimConnector.createUser(data,
                                                                                                 ScimRequestUtils.parseMultiValuedAttributes(
                                                                                                         attributes),
                                                                                                 ScimRequestUtils.parseMultiValuedAttributes(
                                                                                                         excludedAttributes),
                                                                                                 syncStatusFacade);
                return logAndReturnResponse(result, syncStatusFacade);
            }
        }));

    }

    @PUT
    @Path("{userId}")
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    @Consumes({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response updateUser(@Context @Nonnull HttpServletRequest request,
                               @PathParam("connectorId") @Nullable String connectorId,
                               @PathParam(PATH_PARAM_USER_ID) @Nullable String userId,
                               @QueryParam("attributes") @Nullable String attributes,
                               @QueryParam("excludedAttributes") @Nullable String excludedAttributes,
                               @Nullable String resourceString) throws ScimExceptionWrapper {
        return this.handleScimRequest(connectorId, request, resourceString, true, ((scimConnector, syncStatusFacade) -> {
            // The id is checked before the body, so a request missing both is reported as
            // noTarget, not invalidValue.
            if (userId == null || userId.isEmpty()) {
                throw BadRequestException.noTarget(MESSAGE_USER_ID_MUST_NOT_BE_EMPTY);
            }
            else if (resourceString == null || resourceString.isEmpty()) {
                throw BadRequestException.invalidValue("Request contains no resource string");
            }
            else {
                StructuredData data = StructuredData.parseJson(resourceString);
                // The parsed body is the full replacement resource for the user with this id.
                Tuple<ScimCoreUser, AtlasUserResult.Operation> result = scimConnector.updateUser(userId,
                                                                                                 data,
                                                                                                 ScimRequestUtils.parseMultiValuedAttributes(
                                                                                                         attributes),
                                                                                                 ScimRequestUtils.parseMultiValuedAttributes(
                                                                                                         excludedAttributes),
                                                                                                 syncStatusFacade);
                return logAndReturnResponse(result, syncStatusFacade);
            }
        }));
    }


    @PATCH
    @Path("{userId}")
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    @Consumes({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response patchUser(@Context @Nonnull HttpServletRequest request,
                              @PathParam("connectorId") @Nullable String connectorId,
                              @PathParam(PATH_PARAM_USER_ID) @Nullable String userId,
                              @QueryParam("attributes") @Nullable String attributes,
                              @QueryParam("excludedAttributes") @Nullable String excludedAttributes,
                              @Nullable String resourceString) throws
                                                               ScimExceptionWrapper {
        return this.handleScimRequest(connectorId, request, resourceString, true, ((scimConnector, syncStatusFacade) -> {
            if (StringUtil.isNullOrEmpty(userId)) {
                throw BadRequestException.noTarget(MESSAGE_USER_ID_MUST_NOT_BE_EMPTY);
            }
            else if (StringUtil.isNullOrEmpty(resourceString)) {
                throw BadRequestException.invalidValue("PATCH request did not contain any PATCH operations");
            }
            else {
                // The body is parsed as a SCIM PatchOperation request. Its operations are then
                // sorted into plain attribute changes and group membership changes.
                PatchRequest patchRequest = PatchRequest.fromJson(resourceString);

                // These collections gather the result across all operations. attributesToUpdate is
                // keyed by path. The three sets gather group values, so an identical group value
                // named twice is kept once. groupsReplaced records that at least one replace on
                // groups was seen.
                Map<String, StructuredData> attributesToUpdate = new HashMap<>();
                Set<StructuredData> groupsToAdd = new HashSet<>();
                Set<StructuredData> groupsToRemove = new HashSet<>();
                Set<StructuredData> groupsToReplace = new HashSet<>();
                boolean groupsReplaced = false;
                for (PatchRequest.PatchOperation operation : patchRequest.getOperations()) {
                    // The path "groups" is matched case-insensitively, so "Groups" also lands
                    // here. Every other path goes to attributesToUpdate exactly as sent.
                    if ("groups".equalsIgnoreCase(operation.getPath())) {
                        switch (operation.getOp()) {
                            // A list value contributes each of its elements; a single value is
                            // added as one entry.
                            case ADD -> {
                                StructuredData value = operation.getValue();
                                if (value.isList()) {
                                    groupsToAdd.addAll(value.asList());
                                }
                                else {
                                    groupsToAdd.add(value);
                                }
                            }
                            case REPLACE -> {
                                // The flag is set even when the value is an empty list, so a
                                // replace with [] still produces an empty "groups" attribute
                                // below.
                                groupsReplaced = true;
                                StructuredData value = operation.getValue();
                                if (value.isList()) {
                                    groupsToReplace.addAll(value.asList());
                                }
                                else {
                                    groupsToReplace.add(value);
                                }
                            }
                            case REMOVE -> {
                                // Removal uses the operation's value to name the groups, and
                                // flattens lists the same way as add.
                                StructuredData value = operation.getValue();
                                if (value.isList()) {
                                    groupsToRemove.addAll(value.asList());
                                }
                                else {
                                    groupsToRemove.add(value);
                                }
                            }
                            // Throws IllegalStateException for any operation type other than add,
                            // replace or remove.
                            default -> throw new IllegalStateException("Unexpected value: " + operation.getOp());
                        }
                    }
                    else {
                        switch (operation.getOp()) {
                            // Add and replace are treated alike for plain attributes. Because this
                            // is a map, a later operation on the same path overwrites an earlier
                            // one.
                            case ADD:
                            case REPLACE:
                                attributesToUpdate.put(operation.getPath(), operation.getValue());
                                break;
                            case REMOVE:
                                // Removal is expressed as an empty StructuredData stored under the
                                // path.
                                attributesToUpdate.put(operation.getPath(), StructuredData.create());
                                break;
                            default: {
                                throw new IllegalStateException("Unexpected value: " + operation.getOp());
                            }
                        }
                    }
                }

                // Runs after the loop, so the groups from all replace operations are merged into
                // one list. Example: add groups [a,b], remove groups c and replace displayName X
                // give groupsToAdd {a,b}, groupsToRemove {c} and only displayName in the
                // attributes, with no groups key.
                if (groupsReplaced) {
                    attributesToUpdate.put("groups", new ListStructuredData(groupsToReplace));
                }

                // Group additions and removals travel separately from the attribute map. Replaced
                // groups travel inside the map under "groups".
                Tuple<ScimCoreUser, AtlasUserResult.Operation> result = scimConnector.patchUser(userId,
                                                                                                StructuredData.create(
                                                                                                        attributesToUpdate),
                                                                                                groupsToAdd,
                                                                                                groupsToRemove,
                                                                                                ScimRequestUtils.parseMultiValuedAttributes(
                                                                                                        attributes),
                                                                                                ScimRequestUtils.parseMultiValuedAttributes(
                                                                                                        excludedAttributes),
                                                                                                syncStatusFacade);
                return logAndReturnResponse(result, syncStatusFacade);
            }

        }));
    }

    @DELETE
    @Path("/{userId}")
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response deleteUser(@Context @Nonnull HttpServletRequest request,
                               @PathParam("connectorId") @Nullable String connectorId,
                               @PathParam(PATH_PARAM_USER_ID) @Nullable String userId) throws ScimExceptionWrapper {
        // Delete passes no body but uses the same true flag as the other write endpoints.
        return this.handleScimRequest(connectorId, request, null, true, (scimConnector, syncStatusFacade) -> {
            if (userId == null || userId.isEmpty()) {
                throw BadRequestException.noTarget(MESSAGE_USER_ID_MUST_NOT_BE_EMPTY);
            }
            else {
                scimConnector.deleteUser(userId, syncStatusFacade);
                // After the connector deletes the user, the response is always 204 with no body.
                // It does not use operationToStatus.
                return Response.status(Response.Status.NO_CONTENT).cacheControl(ccNoCache).build();
            }
        });
    }

    @POST
    @Path("/.search")
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    @Consumes({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response getUsersByPost(String resourceString) throws ScimExceptionWrapper {
        // Fails before any connector lookup, with null as the wrapper's second argument.
        throw new ScimExceptionWrapper(new NotImplementedException("This endpoint is not implemented"), null);
    }
}
