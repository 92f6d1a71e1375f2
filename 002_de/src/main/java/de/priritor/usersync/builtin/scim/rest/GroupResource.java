package de.priritor.usersync.builtin.scim.rest;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.NotImplementedException;
import com.unboundid.scim2.common.exceptions.ScimException;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.builtin.scim.ScimConnector;
import de.priritor.usersync.builtin.scim.group.ScimCoreGroup;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * SCIM Endpoint for Groups.
 */
@SuppressWarnings("RedundantThrows")
@Path("usersync/connector/{connectorId}/scim/v2/Groups")
@AnonymousAllowed
public class GroupResource extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(GroupResource.class);

    private static final String MESSAGE_GROUPID_MUST_NOT_BE_EMPTY = "GroupId must not be empty";

    private static final Pattern MEMBER_VALUE_FILTER =
            Pattern.compile("(?i)members\\[\\s*value\\s+eq\\s+\"([^\"]*)\"\\s*\\]");

    /**
     * Constructor for Groups endpoint.
     *
     * @param connectorService connectorService.
     * @param privilegeChecker privilege checker.
     * @param licenseChecker license checker.
     */
    @Autowired
    public GroupResource(
            ConnectorService connectorService, PrivilegeChecker privilegeChecker, LicenseChecker licenseChecker) {
        super(connectorService, privilegeChecker, licenseChecker);
    }

    /**
     * Search SCIM-Groups.
     * <p>This method handles the GET . requests.</p>
     *
     * @param request the servlet request
     * @param connectorId id of the connector
     * @param startIndex startIndex of the slice to be returned from a sorted list of search results
     * @param count count specifies the desired maximum number of results the SCIM service provider should return in this response
     * @param attributes attributes return only the attributes that are listed here (optional)
     * @param excludedAttributes attributes return all attributes except the attributes that are listed here (optional)
     * @param filter (optional) An optional filter expression
     * @return list of groups.
     * @throws ScimException in case of a badly formatted request
     */
    @GET
    @Produces({"application/json", "application/scim+json"})
    public Response getGroups(
            @Context @Nonnull HttpServletRequest request,
            @PathParam("connectorId") @Nullable String connectorId,
            @QueryParam("startIndex") int startIndex,
            @QueryParam("count") int count,
            @QueryParam("attributes") @Nullable String attributes,
            @QueryParam("excludedAttributes") @Nullable String excludedAttributes,
            @QueryParam("filter") @Nullable String filter)
            throws ScimException {

        // Privilege checks run and the connector is resolved before any parameter is looked at, so
        // rejected callers never reach request parsing.
        ScimConnector scimConnector = checkPrivilegesAndGetConnector(request, connectorId);

        logger.debug("getGroups, startIndex: {}, count: {}", startIndex, count);

        // Raw query values pass through ScimRequestUtils before they reach the connector.
        // startIndex and count are ints and arrive as 0 when the parameter is absent.
        ListResponse listResponse = scimConnector.getDirectoryGroups(
                ScimRequestUtils.parseStartIndex(startIndex),
                ScimRequestUtils.parseCount(count),
                ScimRequestUtils.parseFilter(filter),
                ScimRequestUtils.parseMultiValuedAttributes(attributes),
                ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes));

        return Response.ok(JSONUtil.asJson(listResponse)).build();
    }

    /**
     * Get a SCIM group information.
     *
     * <p>This method handles GET ./Groups/{id} requests.</p>
     *
     * @param request the servlet request
     * @param connectorId id of the connector
     * @param groupname name of the requested group
     * @param attributes attributes return only the attributes that are listed here (optional)
     * @param excludedAttributes attributes return all attributes except the attributes that are listed here (optional)
     * @return the requested group
     * @throws ScimException if the request cannot be processed
     */
    @GET
    @Path("/{id}")
    @Produces({"application/json", "application/scim+json"})
    public Response getGroup(
            @Context @Nonnull HttpServletRequest request,
            @PathParam("connectorId") @Nullable String connectorId,
            @PathParam("id") @Nullable String groupname,
            @QueryParam("attributes") @Nullable String attributes,
            @QueryParam("excludedAttributes") @Nullable String excludedAttributes)
            throws ScimException {

        ScimConnector scimConnector = checkPrivilegesAndGetConnector(request, connectorId);

        // Only null is rejected here. An empty id goes on to the connector, while the PUT, PATCH
        // and DELETE handlers reject empty ids as well.
        if (groupname == null) {
            return new ScimErrorResponseBuilder()
                    .status(Response.Status.BAD_REQUEST)
                    .detail("groupid must not be null")
                    .build();
        }

        ScimCoreGroup scimGroup = scimConnector.getDirectoryGroup(
                groupname,
                ScimRequestUtils.parseMultiValuedAttributes(attributes),
                ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes));

        return Response.ok(JSONUtil.asJson(scimGroup)).build();
    }

    /**
     * Request to create a new group.
     *
     * <p>This method handles the POST . requests.</p>
     *
     * @param request the servlet request
     * @param connectorId id of the connector
     * @param attributes attributes return only the attributes that are listed here (optional)
     * @param excludedAttributes attributes return all attributes except the attributes that are listed here (optional)
     * @param resourceString the new group encoded as a SCIM json string (the value of the "Resource" node in the request body)
     * @return REST response. HTTP status code 201 if successful
     * @throws ScimException if the request cannot be processed
     */
    @POST
    @Produces({"application/json", "application/scim+json"})
    @Consumes({"application/json", "application/scim+json"})
    @SuppressWarnings("Duplicates")
    public Response createGroup(
            @Context @Nonnull HttpServletRequest request,
            @PathParam("connectorId") @Nullable String connectorId,
            @QueryParam("attributes") @Nullable String attributes,
            @QueryParam("excludedAttributes") @Nullable String excludedAttributes,
            String resourceString)
            throws ScimException {

        ScimConnector scimConnector = checkPrivilegesAndGetConnector(request, connectorId);

        // A missing body is answered with a 400 error response built here instead of an exception,
        // unlike the id checks in the other handlers.
        if (resourceString == null) {
            return new ScimErrorResponseBuilder()
                    .status(Response.Status.BAD_REQUEST)
                    .detail("request contains no resource string")
                    .build();
        }

        // The level check skips sanitizing the body when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("Create group: {}", StringUtil.sanitize(resourceString));
        }

        StructuredData data = StructuredData.parseJson(resourceString);

        ScimCoreGroup createdGroup = scimConnector.createDirectoryGroup(
                data,
                ScimRequestUtils.parseMultiValuedAttributes(attributes),
                ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes));

        // A successful create answers 201 with the created group in the body.
        return Response.status(Response.Status.CREATED).entity(JSONUtil.asJson(createdGroup)).build();
    }

    /**
     * Request to update a group with another SCIM information.
     * <p>This method handles PUT /Groups/{id} requests.</p>
     *
     * @param request the servlet request
     * @param connectorId id of the connector
     * @param groupname name of the group to update
     * @param attributes attributes return only the attributes that are listed here (optional)
     * @param excludedAttributes attributes return all attributes except the attributes that are listed here (optional)
     * @param resourceString the updated group encoded as a SCIM json string
     * @return the updated group
     * @throws ScimException if the group id is empty or the request cannot be processed
     */
    @PUT
    @Path("{id}")
    @Produces({"application/json", "application/scim+json"})
    @Consumes({"application/json", "application/scim+json"})
    public Response updateGroup(
            @Context @Nonnull HttpServletRequest request,
            @PathParam("connectorId") @Nullable String connectorId,
            @PathParam("id") @Nullable String groupname,
            @QueryParam("attributes") @Nullable String attributes,
            @QueryParam("excludedAttributes") @Nullable String excludedAttributes,
            String resourceString)
            throws ScimException {

        ScimConnector scimConnector = checkPrivilegesAndGetConnector(request, connectorId);

        if (groupname == null || groupname.isEmpty()) {
            // "noTarget" is the SCIM error type sent back with this 400.
            throw new BadRequestException(MESSAGE_GROUPID_MUST_NOT_BE_EMPTY, "noTarget");
        }

        if (logger.isTraceEnabled()) {
            logger.trace(
                    "Modify group <{}>: {}", StringUtil.sanitize(groupname), StringUtil.sanitize(resourceString));
        }

        StructuredData data = StructuredData.parseJson(resourceString);

        ScimCoreGroup updatedGroup = scimConnector.updateDirectoryGroup(
                groupname,
                data,
                ScimRequestUtils.parseMultiValuedAttributes(attributes),
                ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes));

        return Response.status(Response.Status.OK).entity(JSONUtil.asJson(updatedGroup)).build();
    }

    /**
     * Request to update the members of a group.
     * <p>This method handles PATCH /Groups/{id} requests.</p>
     *
     * @param request the servlet request
     * @param connectorId id of the connector
     * @param groupname name of the group to update
     * @param attribute attributes that should be returned in the result from server after patch, if the patch is applied successfully (optional)
     * @param excludedAttributes attributes that must not be returned in the result from server after patch
     * @param resourceString the patch request encoded as a SCIM json string
     * @return REST response code NO CONTENT - 204.
     * @throws ScimException if the group id is empty or the request cannot be processed
     */
    @PATCH
    @Path("{id}")
    @Produces({"application/json", "application/scim+json"})
    @Consumes({"application/json", "application/scim+json"})
    public Response patchGroup(
            @Context @Nonnull HttpServletRequest request,
            @PathParam("connectorId") @Nullable String connectorId,
            @PathParam("id") @Nullable String groupname,
            @QueryParam("attributes") @Nullable String attribute,
            @QueryParam("excludedAttributes") @Nullable String excludedAttributes,
            @Nullable String resourceString)
            throws ScimException {

        ScimConnector scimConnector = checkPrivilegesAndGetConnector(request, connectorId);

        if (groupname == null || groupname.isEmpty()) {
            throw new BadRequestException(MESSAGE_GROUPID_MUST_NOT_BE_EMPTY, "noTarget");
        }

        // PatchRequest.fromJson receives resourceString unchecked, even when it is null.
        PatchRequest patchRequest = PatchRequest.fromJson(resourceString);

        for (PatchRequest.PatchOperation operation : patchRequest.getOperations()) {
            String path = operation.getPath();
            StructuredData value = operation.getValue();
            String filteredMember = null;
            if ("REMOVE".equals(String.valueOf(operation.getOp()))) {
                Matcher matcher = MEMBER_VALUE_FILTER.matcher(path);
                if (matcher.matches()) {
                    path = "members";
                    filteredMember = matcher.group(1);
                }
            }
            // Only operations on members are applied: path "members" compared without regard to
            // case, or a removal filtered by member value. Any other path is passed over without
            // an error, and the response is still 204.
            if ("members".equalsIgnoreCase(path)) {

                List<String> membersValues;

                // the value may be a list of member objects or a single member object
                if (filteredMember != null) {
                    membersValues = Collections.singletonList(filteredMember);
                } else if (value.isList()) {
                    // When the value is a list of member objects, the "value" of each object is
                    // gathered. If nothing usable is found, the result is an empty list, so the
                    // operation has no members to work with.
                    StructuredData foundValues = value.find("value.collect{it}");
                    if (foundValues != null && foundValues.isList()) {
                        membersValues = foundValues.asStringList();
                    } else {
                        // invalid value
                        membersValues = Collections.emptyList();
                    }
                } else {
                    // A single member object gives a one-element list. If it has no "value", that
                    // element is null.
                    membersValues = Collections.singletonList(value.findString("value"));
                }

                switch (operation.getOp()) {
                    case ADD:
                        scimConnector.assignDirectoryGroups(groupname, membersValues);
                        break;

                    case REMOVE:
                        scimConnector.unassignDirectoryGroups(groupname, membersValues);
                        break;

                    case REPLACE:
                        // REPLACE passes a set, so duplicate member ids in the request count only
                        // once.
                        scimConnector.setGroupMembers(groupname, new HashSet<>(membersValues));
                        break;

                    default:
                        // Stops at the first unknown op. Operations earlier in the same request
                        // have already been applied by then.
                        throw new IllegalStateException("Unexpected value: " + operation.getOp());
                }
            }
        }

        return Response.noContent().build();
    }

    /**
     * Delete a SCIM-Group.
     * <p>This method handles the DELETE requests.</p>
     *
     * @param request the servlet request
     * @param connectorId id of the connector
     * @param groupname id of the group to delete
     * @return REST response code NO CONTENT - 204.
     * @throws ScimException if the group id is empty or the request cannot be processed
     */
    @DELETE
    @Path("/{id}")
    @Produces({"application/json", "application/scim+json"})
    public Response deleteGroup(
            @Context @Nonnull HttpServletRequest request,
            @PathParam("connectorId") @Nullable String connectorId,
            @PathParam("id") @Nullable String groupname)
            throws ScimException {

        ScimConnector scimConnector = checkPrivilegesAndGetConnector(request, connectorId);

        if (groupname == null || groupname.isEmpty()) {
            throw new BadRequestException(MESSAGE_GROUPID_MUST_NOT_BE_EMPTY, "noTarget");
        }

        scimConnector.deleteDirectoryGroup(groupname);

        return Response.noContent().build();
    }

    /**
     * Search Groups by POST.
     *
     * @throws NotImplementedException (501/Not Implemented) when called.
     */
    @POST
    @Path("/.search")
    @Produces({"application/json", "application/scim+json"})
    @Consumes({"application/json", "application/scim+json"})
    public Response getGroupsByPost() throws NotImplementedException {
        // Always answers 501, whatever the request body holds.
        throw new NotImplementedException("This endpoint is not implemented");
    }
}
