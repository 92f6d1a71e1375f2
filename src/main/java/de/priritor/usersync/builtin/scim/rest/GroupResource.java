/*
 * Exposes SCIM Group endpoints for one connector: list, read, create, replace, patch and delete.
 * The /.search route always reports "not implemented". @AnonymousAllowed lets requests reach the
 * handlers, and each handler then calls checkPrivilegesAndGetConnector before doing any work, so
 * access control happens per method. Query options are parsed with ScimRequestUtils, the work is
 * delegated to ScimConnector, and results are returned as JSON built by JSONUtil. Any
 * ScimException thrown along the way is left for ScimExceptionMapper to turn into a SCIM error
 * body.
 */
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

import groovy.lang.Script;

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
 * SCIM specific implementations for the "Group" resource type
 */
@Path("usersync/connector/{connectorId}/scim/v2/Groups")
@AnonymousAllowed
public class GroupResource extends AbstractResource {
    private static final Logger logger = LoggerFactory.getLogger(GroupResource.class);

    /**
     * Shared by the PUT, PATCH and DELETE handlers, which all reject a null or empty id with
     * scimType "noTarget".
     */
    private static final String MESSAGE_GROUPID_MUST_NOT_BE_EMPTY = "GroupId must not be empty";

    /**
     * Matches a whole PATCH path such as members[value eq "abc"], ignoring case and extra
     * whitespace around the brackets and operator. Group 1 captures the quoted id, which may not
     * itself contain a double quote.
     */
    private static final Pattern MEMBER_VALUE_FILTER =
            Pattern.compile("(?i)members\\[\\s*value\\s+eq\\s+\"([^\"]*)\"\\s*\\]");

    /**
     * Both scripts are prepared once at class load and reused for every PATCH request. The collect
     * form is used for list-valued operation values, and the plain form reads "value" from a
     * single object.
     */
    private static final Script COLLECT_VALUE_EXPRESSION =  StructuredData.prepareFind("value.collect{it}");
    private static final Script VALUE_EXPRESSION =  StructuredData.prepareFind("value");

    @Autowired
    public GroupResource(ConnectorService connectorService,
                         PrivilegeChecker privilegeChecker,
                         LicenseChecker licenseChecker) {
        super(connectorService, privilegeChecker, licenseChecker);
    }

    /**
     * startIndex and count are primitive ints, so query parameters that are absent arrive as 0 and
     * are passed to ScimRequestUtils unchanged.
     */
    @GET
    @Produces({"application/json", "application/scim+json" })
    public javax.ws.rs.core.Response getGroups(
            @Context @Nonnull final HttpServletRequest request,
            @PathParam(PATH_PARAM_CONNECTOR_ID) @Nullable final String connectorId,
            @QueryParam(QUERY_PARAM_START_INDEX) final int startIndex,
            @QueryParam(QUERY_PARAM_COUNT) final int count,
            @QueryParam(QUERY_PARAM_ATTRIBUTES) @Nullable final String attributes,
            @QueryParam(QUERY_PARAM_EXCLUDE_ATTRIBUTES) @Nullable final String excludedAttributes,
            @QueryParam(QUERY_PARAM_FILTER) @Nullable final String filter)
            throws ScimException {
        // Runs before anything is logged or parsed, so a rejected request ends here with its SCIM
        // error.
        ScimConnector scimConnector = checkPrivilegesAndGetConnector(request, connectorId);

        logger.debug("getGroups, startIndex: {}, count: {}", startIndex, count);

        ListResponse listResponse = scimConnector.getDirectoryGroups(
                ScimRequestUtils.parseStartIndex(startIndex),
                ScimRequestUtils.parseCount(count),
                ScimRequestUtils.parseFilter(filter),
                ScimRequestUtils.parseMultiValuedAttributes(attributes),
                ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes)
        );
        // The list response is serialized to a JSON string and returned with status 200.
        return javax.ws.rs.core.Response.ok(JSONUtil.asJson(listResponse)).build();
    }

    @GET
    @Path("/{id}")
    @Produces({"application/json", "application/scim+json" })
    public javax.ws.rs.core.Response getGroup(@Context @Nonnull final HttpServletRequest request,
                                              @PathParam(PATH_PARAM_CONNECTOR_ID) @Nullable final String connectorId,
                                              @PathParam(PATH_PARAM_ID) @Nullable final String groupname,
                                              @QueryParam(QUERY_PARAM_ATTRIBUTES) @Nullable final String attributes,
                                              @QueryParam(QUERY_PARAM_EXCLUDE_ATTRIBUTES) @Nullable final String
                                                      excludedAttributes)
            throws ScimException {
        ScimConnector scimConnector = checkPrivilegesAndGetConnector(request, connectorId);

        // A null id is answered with a 400 response that is built and returned here, not thrown.
        // An empty id is not rejected at this point, unlike in PUT, PATCH and DELETE.
        if (groupname == null) {
            return new ScimErrorResponseBuilder()
                    .status(javax.ws.rs.core.Response.Status.BAD_REQUEST)
                    .detail("groupid must not be null")
                    .build();
        }

        ScimCoreGroup scimGroup = scimConnector.getDirectoryGroup(groupname,
                ScimRequestUtils.parseMultiValuedAttributes(attributes),
                ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes)
        );
        return javax.ws.rs.core.Response.ok(JSONUtil.asJson(scimGroup)).build();
    }

    /**
     * The request body arrives as a raw string and is parsed here, not bound to an object by
     * JAX-RS.
     */
    @POST
    @Produces({"application/json", "application/scim+json" } )
    @Consumes({"application/json", "application/scim+json" } )
    public javax.ws.rs.core.Response createGroup(@Context @Nonnull final HttpServletRequest request,
                                                 @PathParam(PATH_PARAM_CONNECTOR_ID) @Nullable
                                                         final String connectorId,
                                                 @QueryParam(QUERY_PARAM_ATTRIBUTES) @Nullable
                                                         final String attributes,
                                                 @QueryParam(QUERY_PARAM_EXCLUDE_ATTRIBUTES) @Nullable
                                                         final String excludedAttributes,
                                                 final String resourceString)
            throws ScimException {
        ScimConnector scimConnector = checkPrivilegesAndGetConnector(request, connectorId);

        // A missing body is answered with a 400 response built here, before any parsing.
        if (resourceString == null) {
            return new ScimErrorResponseBuilder()
                    .status(javax.ws.rs.core.Response.Status.BAD_REQUEST)
                    .detail("request contains no resource string")
                    .build();
        }

        // The level check avoids sanitizing the whole body when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("Create group: {}", StringUtil.sanitize(resourceString));
        }

        StructuredData data = StructuredData.parseJson(resourceString);

        ScimCoreGroup createdGroup = scimConnector.createDirectoryGroup(data,
                ScimRequestUtils.parseMultiValuedAttributes(attributes),
                ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes)
        );
        // Returns 201 Created, with the group as the connector returned it after creation.
        return javax.ws.rs.core.Response
                .status(javax.ws.rs.core.Response.Status.CREATED)
                .entity(JSONUtil.asJson(createdGroup)).build();
    }

    @PUT
    @Path("{id}")
    @Produces({"application/json", "application/scim+json" } )
    @Consumes({"application/json", "application/scim+json" } )
    public javax.ws.rs.core.Response updateGroup(@Context @Nonnull final HttpServletRequest request,
                                                 @PathParam(PATH_PARAM_CONNECTOR_ID) @Nullable
                                                         final String connectorId,
                                                 @PathParam(PATH_PARAM_ID) @Nullable final String groupname,
                                                 @QueryParam(QUERY_PARAM_ATTRIBUTES) @Nullable
                                                         final String attributes,
                                                 @QueryParam(QUERY_PARAM_EXCLUDE_ATTRIBUTES) @Nullable
                                                         final String excludedAttributes,
                                                 final String resourceString)
            throws ScimException {
        ScimConnector scimConnector = checkPrivilegesAndGetConnector(request, connectorId);

        // Both null and empty ids are rejected with scimType "noTarget" before the body is parsed.
        if (groupname == null || groupname.isEmpty()) {
            throw new BadRequestException(MESSAGE_GROUPID_MUST_NOT_BE_EMPTY, "noTarget");
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Modify group <{}>: {}", StringUtil.sanitize(groupname), StringUtil.sanitize(resourceString));
        }

        StructuredData data = StructuredData.parseJson(resourceString);

        // The id from the path and the parsed body go to the connector. The response shows the
        // connector's view of the group after the update, with status 200.
        ScimCoreGroup updatedGroup = scimConnector.updateDirectoryGroup(groupname, data,
                ScimRequestUtils.parseMultiValuedAttributes(attributes),
                ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes)
        );
        return javax.ws.rs.core.Response
                .status(javax.ws.rs.core.Response.Status.OK)
                .entity(JSONUtil.asJson(updatedGroup)).build();
    }

    /**
     * Uses the custom PATCH annotation from this package to bind the HTTP PATCH method.
     */
    @PATCH
    @Path("{id}")
    @Produces({"application/json", "application/scim+json" } )
    @Consumes({"application/json", "application/scim+json" } )
    public javax.ws.rs.core.Response patchGroup(@Context @Nonnull final HttpServletRequest request,
                                                @PathParam(PATH_PARAM_CONNECTOR_ID) @Nullable final String connectorId,
                                                @PathParam(PATH_PARAM_ID) @Nullable final String groupname,
                                                @QueryParam(QUERY_PARAM_ATTRIBUTES) @Nullable final String attributes,
                                                @QueryParam(QUERY_PARAM_EXCLUDE_ATTRIBUTES) @Nullable
                                                            final String excludedAttributes,
                                                @Nullable final String resourceString)
            throws ScimException {
        ScimConnector scimConnector = checkPrivilegesAndGetConnector(request, connectorId);

        if (groupname == null || groupname.isEmpty()) {
            throw new BadRequestException(MESSAGE_GROUPID_MUST_NOT_BE_EMPTY, "noTarget");
        }

        // Only operations whose path is "members", compared case-insensitively, or a removal
        // filtered by member value are applied; all others are skipped without error.
        PatchRequest patchRequest = PatchRequest.fromJson(resourceString);

        // Operations run in request order, and each one calls the connector immediately. If a
        // later operation throws, the earlier ones have already been applied.
        for (PatchRequest.PatchOperation operation : patchRequest.getOperations()) {
            Matcher filteredMember = MEMBER_VALUE_FILTER.matcher(operation.getPath());
            // Only REMOVE uses the filter form. An ADD or REPLACE with a filtered path fails the
            // "members" comparison and is skipped.
            boolean filteredRemoval = operation.getOp() == PatchRequest.Op.REMOVE && filteredMember.matches();
            if ("members".equalsIgnoreCase(operation.getPath()) || filteredRemoval) {
                List<String> memberIds;
                if (filteredRemoval) {
                    // For example, members[value eq "u7"] yields the single id "u7", and the
                    // operation's value is ignored.
                    memberIds = Collections.singletonList(filteredMember.group(1));
                } else if (operation.getValue().isList()) {
                    // For example, a value of [{"value":"u1"},{"value":"u2"}] is expected to yield
                    // ["u1","u2"].
                    StructuredData foundValues = operation.getValue().find(COLLECT_VALUE_EXPRESSION);

                    // When the script finds nothing list-shaped, the connector is still called,
                    // with an empty list. For REPLACE this passes an empty member set.
                    if (foundValues == null || ! foundValues.isList()) {
                        memberIds = Collections.emptyList();
                    } else {
                        memberIds = foundValues.asStringList();
                    }
                } else {
                    // A single object such as {"value":"u1"} becomes a one-element list.
                    memberIds = Collections.singletonList(operation.getValue().findString(VALUE_EXPRESSION));
                }
                switch (operation.getOp()) {
                    case ADD:
                        scimConnector.addMemberIdsToGroup(memberIds, groupname);
                        break;

                    case REPLACE:
                        // REPLACE passes a set, so duplicate ids collapse and the order is lost.
                        // ADD and REMOVE pass the list as it was collected.
                        scimConnector.setMemberIdsForGroup(new HashSet<>(memberIds), groupname);
                        break;

                    case REMOVE:
                        scimConnector.removeMemberIdsFromGroup(memberIds, groupname);
                        break;

                    default:
                        // Reached only for an Op constant other than ADD, REPLACE or REMOVE.
                        throw new IllegalStateException("Unexpected value: " + operation.getOp());
                }
            }
        }

        // The group is re-read after all operations so the response shows the connector's current
        // state. If no operation matched, the unchanged group is returned with status 200.
        ScimCoreGroup updatedGroup = scimConnector.getDirectoryGroup(groupname,
                ScimRequestUtils.parseMultiValuedAttributes(attributes),
                ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes)
        );

        return javax.ws.rs.core.Response
                .status(javax.ws.rs.core.Response.Status.OK)
                .entity(JSONUtil.asJson(updatedGroup)).build();
    }

    @DELETE
    @Path("/{id}")
    @Produces({"application/json", "application/scim+json" } )
    public javax.ws.rs.core.Response deleteGroup(@Context @Nonnull final HttpServletRequest request,
                                                 @PathParam(PATH_PARAM_CONNECTOR_ID) @Nullable String connectorId,
                                                 @PathParam(PATH_PARAM_ID) @Nullable String groupname)
            throws ScimException {
        ScimConnector scimConnector = checkPrivilegesAndGetConnector(request, connectorId);

        if (groupname == null || groupname.isEmpty()) {
            throw new BadRequestException(MESSAGE_GROUPID_MUST_NOT_BE_EMPTY, "noTarget");
        }

        // Deletion is fully delegated to the connector, and success is reported as 204 with no
        // body.
        scimConnector.deleteDirectoryGroup(groupname);

        return javax.ws.rs.core.Response.noContent().build();
    }

    @POST
    @Path("/.search")
    @Produces({"application/json", "application/scim+json" } )
    @Consumes({"application/json", "application/scim+json" } )
    public javax.ws.rs.core.Response getGroupsByPost() throws NotImplementedException {
        // Every POST to /.search ends in this exception, whatever the request body.
        throw new NotImplementedException("This endpoint is not implemented");
    }

}
