package de.priritor.usersync.builtin.scim.rest;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.NotImplementedException;

import de.priritor.atlasuser.api.group.AtlasGroupResult;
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
import de.priritor.usersync.builtin.scim.ScimConnector;
import de.priritor.usersync.builtin.scim.exception.ScimExceptionWrapper;
import de.priritor.usersync.builtin.scim.group.ScimCoreGroup;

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

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("usersync/connector/{connectorId}/scim/v2/Groups")
@UnrestrictedAccess
public class GroupResource extends AbstractResource {
    private static final Logger logger = LoggerFactory.getLogger(GroupResource.class);
    private static final String MESSAGE_GROUPID_MUST_NOT_BE_EMPTY = "GroupId must not be empty";

    @Inject
    public GroupResource(
            @Nonnull ConnectorService connectorService,
            @Nonnull PrivilegeChecker privilegeChecker,
            @Nonnull LicenseChecker licenseChecker,
            @Nonnull SyncStatusRepository syncStatusRepository) {
        super(connectorService, privilegeChecker, licenseChecker, syncStatusRepository);
    }

    /**
     * Builds the response for group writes and records a "METHOD path -> code reason" line in the
     * sync status at DEBUG level.
     */
    @Nonnull
    private Response logAndReturnResponse(@Nonnull HttpServletRequest request,
                                          @Nonnull Tuple<ScimCoreGroup, AtlasGroupResult.Operation> result,
                                          @Nonnull SyncStatusFacade syncStatusFacade) {
        // The status is derived from the connector's operation, so a create that merely updated an
        // existing group answers 200 rather than 201.
        Response.Status status = operationToStatus(result.right());
        String responseBody = JSONUtil.asJson(result.left());

        String method = request.getMethod();
        String path = request.getRequestURI();
        // Strips everything up to and including "/scim/v2", so a URI ending in
        // "/scim/v2/Groups/abc" is logged as "/Groups/abc"; the offset 8 is the length of
        // "/scim/v2" without its trailing slash.
        if (path.contains("/scim/v2/")) {
            // keeps the slash in front of the resource name
            path = path.substring(path.indexOf("/scim/v2/") + 8);
        }
        String syncStatusMessage = method + " " + path + " -> " + status.getStatusCode() + " " + status.getReasonPhrase();
        syncStatusFacade.add(syncStatusMessage, SyncStatusFacade.LogLevel.DEBUG, logger);

        // A finished request only raises the status to SUCCESS; a FAILED or PARTIALLY_FAILED
        // result set earlier in the same sync is kept, and nothing is changed when there is no
        // sync status.
        if (syncStatusFacade.getSyncStatus() != null &&
                (syncStatusFacade.getSyncStatus().getSyncStatusResult() != SyncStatus.Result.FAILED &&
                        syncStatusFacade.getSyncStatus().getSyncStatusResult() != SyncStatus.Result.PARTIALLY_FAILED)) {
            syncStatusFacade.getSyncStatus().setSyncStatusResult(SyncStatus.Result.SUCCESS);
        }

        return Response.status(status).entity(responseBody).cacheControl(ccNoCache).build();
    }

    /**
     * Maps the connector's outcome to the HTTP status returned to the SCIM client; any operation
     * not listed falls through to 400.
     */
    @Nonnull
    protected static Response.Status operationToStatus(@Nonnull AtlasGroupResult.Operation operation) {
        switch (operation) {
            case ADDED:
                return Response.Status.CREATED;
            case MEMBER_ADDED:
            case MEMBER_REMOVED:
            case UPDATED:
            case NOT_MODIFIED:
                return Response.Status.OK;
            // FILTERED and DELETED carry no group in the answer, so they map to 204.
            case FILTERED:
            case DELETED:
                return Response.Status.NO_CONTENT;
            default:
                return Response.Status.BAD_REQUEST;
        }
    }

    /**
     * <p>https://tools.ietf.org/html/rfc7644#section-3.4.1
     *
     * <p>A server may enforce limits on the maximum number of resources
     * returned in a single query result.  For example, a server MAY limit
     * the number of resources returned to 10, 100, 1000, etc.  A client can
     * request these limits by using the optional attributes "startIndex" and
     * "count" (described in Section 3.4.2.4).
     *
     * <p>Response:
     *
     * <p>    HTTP/1.1 200 OK
     *  Content-Type: application/json
     *  ...
     *
     * <p>    {
     *    "totalResults":100,
     *    "itemsPerPage":10,
     *    "startIndex":1,
     *    "schemas":["urn:ietf:params:scim:api:messages:2.0:ListResponse"],
     *    "Resources":[{
     *          ...
     *      },{
     *          ...
     *      },
     *          &hellip;
     *      {
     *          ...
     *    }]
     *  }
     *
     * @param request An HttpServletRequest object that contains the request
     *                the client made to the servlet.
     * @param connectorId The name of the connector
     * @param startIndex Value index of the first query result.  A value of 1
     *                   indicates the first query result.  The default value is 1.
     * @param count Non-negative integer.  Specifies the desired maximum
     *              number of query results per page, e.g., 10.  A negative value
     *              SHALL be interpreted as "0".  A value of 0 indicates that no
     *              resource results are to be returned except for "totalResults".
     * @param attributes A multi-valued list of strings indicating the names
     *                   of resource attributes to return in the response,
     *                   overriding the set of attributes that would be
     *                   returned by default.  Attribute names MUST be in
     *                   standard attrPath format "name.subName[vaIFilter].subattribute"
     *
     * @param excludedAttributes A multi-valued list of strings indicating the
     *                           names of resource attributes to be removed from
     *                           the default set of attributes to return.  This
     *                           parameter SHALL have no effect on attributes
     *                           whose schema "returned" setting is "always".
     *                           Attribute names MUST be in standard attrPath
     *                           format "name.subName[vaIFilter].subattribute"
     *
     * @param filter A SCIM filter expression for matching.
     * @return see example response above
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response getGroups(@Context @Nonnull HttpServletRequest request,
            @PathParam(value = "connectorId") @Nullable String connectorId,
            @QueryParam("startIndex") int startIndex,
            @QueryParam("count") int count,
            @QueryParam("attributes") @Nullable String attributes,
            @QueryParam("excludedAttributes") @Nullable String excludedAttributes,
            @QueryParam(value = "filter") @Nullable String filter) throws ScimExceptionWrapper {
        // Reads need no write access, so the fourth argument is false and no request body is
        // passed on.
        return handleScimRequest(connectorId, request, null, false, (scimConnector, syncStatusFacade) -> {
            if (logger.isTraceEnabled()) {
                logger.trace("--> GET /Groups/ - startIndex: {}, count: {}, filter: {}", startIndex, count, filter);
            }
            // The raw query values are passed through ScimRequestUtils, which turns the int
            // defaults (0 when the parameter is absent) and null strings into the values the
            // connector expects.
            ListResponse listResponse = scimConnector.getDirectoryGroups(ScimRequestUtils.parseStartIndex(startIndex), ScimRequestUtils.parseCount(count), ScimRequestUtils.parseFilter(filter),
                    ScimRequestUtils.parseMultiValuedAttributes(attributes), ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes), syncStatusFacade);
            if (logger.isTraceEnabled()) {
                logger.trace("Returned {} groups", listResponse.getResources().size());
            }
            return Response.ok(JSONUtil.asJson(listResponse)).cacheControl(ccNoCache).build();
        });
    }

    /**
     * Returns a single group.
     *
     * @param request An HttpServletRequest object that contains the request
     *                the client made to the servlet.
     * @param connectorId The name of the connector
     * @param groupName Name of the group.
     * @param attributes A multi-valued list of strings indicating the names
     *                   of resource attributes to return in the response,
     *                   overriding the set of attributes that would be
     *                   returned by default.  Attribute names MUST be in
     *                   standard attrPath format "name.subName[vaIFilter].subattribute"
     *
     * @param excludedAttributes A multi-valued list of strings indicating the
     *                           names of resource attributes to be removed from
     *                           the default set of attributes to return.  This
     *                           parameter SHALL have no effect on attributes
     *                           whose schema "returned" setting is "always".
     *                           Attribute names MUST be in standard attrPath
     *                           format "name.subName[vaIFilter].subattribute"
     *
     * @return the group as JSON
     */
    @GET
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response getGroup(@Context @Nonnull HttpServletRequest request,
                             @PathParam(value = "connectorId") @Nullable String connectorId,
                             @PathParam(value = "id") @Nullable String groupName,
                             @QueryParam("attributes") @Nullable String attributes,
                             @QueryParam("excludedAttributes") @Nullable String excludedAttributes) throws ScimExceptionWrapper {
        return handleScimRequest(connectorId, request, null, false, (scimConnector, syncStatusFacade) -> {
            // An empty id would address the whole collection, so it is rejected with noTarget
            // before the connector is called.
            if (groupName == null || groupName.isEmpty()) throw BadRequestException.noTarget(MESSAGE_GROUPID_MUST_NOT_BE_EMPTY);
            if (logger.isTraceEnabled()) logger.trace("--> GET /Groups/{} ", StringUtil.sanitize(groupName));

            ScimCoreGroup scimGroup = scimConnector.getDirectoryGroup(
                    groupName, ScimRequestUtils.parseMultiValuedAttributes(attributes), ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes), syncStatusFacade);

            if (logger.isTraceEnabled()) logger.trace("Returned group with id {}", StringUtil.sanitize(groupName));
            return Response.ok(JSONUtil.asJson(scimGroup)).cacheControl(ccNoCache).build();
        });
    }

    /**
     * Creates a group, or updates it when the connector finds it already exists; the returned
     * operation decides between 201 and 200.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    @Consumes({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response createGroup(@Context @Nonnull HttpServletRequest request,
                                   @PathParam(value = "connectorId") @Nullable String connectorId,
                                   @QueryParam("attributes") @Nullable String attributes,
                                   @QueryParam("excludedAttributes") @Nullable String excludedAttributes,
                                   String resourceString) throws ScimExceptionWrapper {
        // Writes pass true and the raw body to handleScimRequest, which receives the body before
        // it is checked here.
        return handleScimRequest(connectorId, request, resourceString, true, (scimConnector, syncStatusFacade) -> {
            if (StringUtil.isNullOrEmpty(resourceString)) throw BadRequestException.invalidValue("Request contains no resource string");
            StructuredData data = StructuredData.parseJson(resourceString);
            Tuple<ScimCoreGroup, AtlasGroupResult.Operation> result = scimConnector.createOrUpdateDirectoryGroup(
                    data, ScimRequestUtils.parseMultiValuedAttributes(attributes), ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes), syncStatusFacade);
            return logAndReturnResponse(request, result, syncStatusFacade);
        });
    }

    /**
     * Replaces a group in full, identified by the id in the path.
     */
    @PUT
    @Path("{id}")
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    @Consumes({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response updateGroup(@Context @Nonnull HttpServletRequest request,
                                @PathParam(value = "connectorId") @Nullable String connectorId,
                                @PathParam(value = "id") @Nullable String groupId,
                                @QueryParam("attributes") @Nullable String attributes,
                                @QueryParam("excludedAttributes") @Nullable String excludedAttributes,
                                String resourceString) throws ScimExceptionWrapper {
        return handleScimRequest(connectorId, request, resourceString, true, (scimConnector, syncStatusFacade) -> {
            if (groupId == null || groupId.isEmpty()) throw BadRequestException.noTarget(MESSAGE_GROUPID_MUST_NOT_BE_EMPTY);
            if (StringUtil.isNullOrEmpty(resourceString)) throw BadRequestException.invalidValue("Request contains no resource string");
            StructuredData data = StructuredData.parseJson(resourceString);
            Tuple<ScimCoreGroup, AtlasGroupResult.Operation> result = scimConnector.updateDirectoryGroup(
                    groupId, data, ScimRequestUtils.parseMultiValuedAttributes(attributes), ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes), syncStatusFacade);
            return logAndReturnResponse(request, result, syncStatusFacade);
        });
    }

    /**
     * Applies SCIM PATCH operations; only "members" changes anything, and the group is read back
     * afterwards so the answer shows its state after all operations.
     */
    @PATCH
    @Path("{id}")
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    @Consumes({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response patchGroup(@Context @Nonnull HttpServletRequest request,
                               @PathParam(value = "connectorId") @Nullable String connectorId,
                               @PathParam(value = "id") @Nullable String groupName,
                               @QueryParam("attributes") @Nullable String attributes,
                               @QueryParam("excludedAttributes") @Nullable String excludedAttributes,
                               @Nullable String resourceString) throws ScimExceptionWrapper {
        return handleScimRequest(connectorId, request, resourceString, true, (scimConnector, syncStatusFacade) -> {
            if (StringUtil.isNullOrEmpty(groupName)) throw BadRequestException.noTarget(MESSAGE_GROUPID_MUST_NOT_BE_EMPTY);
            if (StringUtil.isNullOrEmpty(resourceString)) throw BadRequestException.invalidValue("PATCH request did not contain any PATCH operations");
            PatchRequest patchRequest = PatchRequest.fromJson(resourceString);

            for (PatchRequest.PatchOperation operation : patchRequest.getOperations()) {
                // displayName is only logged and never applied, so a rename through PATCH has no
                // effect while the answer still reports OK.
                if ("displayName".equalsIgnoreCase(operation.getPath())) {
                    syncStatusFacade.add("Ignoring displayName in patch request, renaming a group is not allowed", SyncStatusFacade.LogLevel.DEBUG, logger);
                }
                if ("members".equalsIgnoreCase(operation.getPath())) {
                    List<String> memberIds;
                    // A list value holds member objects, and their "value" fields are collected as
                    // ids; a list without such fields gives an empty id list. A single object
                    // yields one id, which may be null when it has no "value".
                    if (operation.getValue().isList()) {
                        StructuredData foundValues = operation.getValue().find(StructuredData.prepareFind("value.collect{it}"));
                        if (foundValues != null && foundValues.isList()) {
                            memberIds = foundValues.asStringList();
                        } else {
                            memberIds = Collections.emptyList();
                        }
                    } else {
                        memberIds = Collections.singletonList(operation.getValue().findString(StructuredData.prepareFind("value")));
                    }
                    switch (operation.getOp()) {
                        case ADD:
                            scimConnector.addMemberIdsToGroup(memberIds, groupName, syncStatusFacade);
                            break;
                        case REMOVE:
                            scimConnector.removeMemberIdsFromGroup(memberIds, groupName, syncStatusFacade);
                            break;
                        // REPLACE takes a set, so duplicate ids in the request collapse into one
                        // member.
                        case REPLACE:
                            scimConnector.setMemberIdsForGroup(new HashSet<>(memberIds), groupName, syncStatusFacade);
                            break;
                        // Op has only three constants, so this branch is unreachable unless a new
                        // one is added without a case here.
                        default:
                            throw new IllegalStateException("Unexpected value: " + operation.getOp());
                    }
                }
            }
            ScimCoreGroup updatedGroup = scimConnector.getDirectoryGroup(groupName, ScimRequestUtils.parseMultiValuedAttributes(attributes), ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes), syncStatusFacade);
            // The answer always reports UPDATED (200), even when no operation touched the group.
            return logAndReturnResponse(request, new Tuple<>(updatedGroup, AtlasGroupResult.Operation.UPDATED), syncStatusFacade);
        });
    }

    @DELETE
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response deleteGroup(@Context @Nonnull HttpServletRequest request,
                                @PathParam(value = "connectorId") @Nullable String connectorId,
                                @PathParam(value = "id") @Nullable String groupName) throws ScimExceptionWrapper {
        return handleScimRequest(connectorId, request, null, true, (scimConnector, syncStatusFacade) -> {
            if (groupName == null || groupName.isEmpty()) throw BadRequestException.noTarget(MESSAGE_GROUPID_MUST_NOT_BE_EMPTY);

            // The response is fixed at 204 once the connector returns; failures surface as
            // exceptions from the connector instead.
            scimConnector.deleteDirectoryGroup(groupName, syncStatusFacade);

            Response.Status responseStatus = Response.Status.NO_CONTENT;
            String syncStatusMessage = "DELETE /Groups/" + StringUtil.sanitize(groupName) + " -> " + responseStatus.getStatusCode() + " " + responseStatus.getReasonPhrase();
            syncStatusFacade.add(syncStatusMessage, SyncStatusFacade.LogLevel.INFO, logger);

            return Response.status(responseStatus).cacheControl(ccNoCache).build();
        });
    }

    /**
     * The SCIM search by POST is declared only so that it answers with a SCIM "not implemented"
     * error rather than an unmatched route.
     */
    @POST
    @Path("/.search")
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    @Consumes({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response getGroupsByPost() throws ScimExceptionWrapper {
        throw new ScimExceptionWrapper(new NotImplementedException("This endpoint is not implemented"), null);
    }
}
