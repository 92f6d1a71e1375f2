/*
 * Exposes SCIM 2 user endpoints under a per-connector path. Each handler first calls the inherited
 * checkPrivilegesAndGetConnector with the request and connector id, then parses the attribute
 * selection query parameters through ScimRequestUtils, delegates to the returned ScimConnector and
 * serializes the result with JSONUtil. A null or empty userId on the single-user routes is
 * rejected with a SCIM BadRequestException, while a missing body is answered with a built SCIM
 * error response. PATCH turns SCIM patch operations into an attribute map plus sets of groups to
 * add or remove before one connector call.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.NotImplementedException;
import com.unboundid.scim2.common.exceptions.ScimException;

import de.priritor.commons.data.ListStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.builtin.scim.ScimConnector;
import de.priritor.usersync.builtin.scim.user.ScimCoreUser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * AnonymousAllowed lets requests in without a logged-in user, so access rests on the privilege
 * check each connector-backed handler runs before doing any work.
 */
@Path("usersync/connector/{connectorId}/scim/v2/Users")
@AnonymousAllowed
public class UserResource extends AbstractResource {
    private static final Logger logger = LoggerFactory.getLogger(UserResource.class);

    private static final String PATH_PARAM_USER_ID = "userId";

    /**
     * Shared message for every handler that rejects a null or empty userId.
     */
    private static final String MESSAGE_USER_ID_MUST_NOT_BE_EMPTY = "UserId must not be empty";

    @Autowired
    public UserResource(ConnectorService connectorService, PrivilegeChecker privilegeChecker, LicenseChecker licenseChecker) {
        super(connectorService, privilegeChecker, licenseChecker);
    }

    /**
     * startIndex and count are primitive ints, so JAX-RS passes 0 when a parameter is absent;
     * ScimRequestUtils turns them into what the connector takes.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response getUsers(@Context @Nonnull HttpServletRequest request,
                             @PathParam("connectorId") @Nullable String connectorId,
                             @QueryParam("startIndex") int startIndex,
                             @QueryParam("count") int count,
                             @QueryParam("attributes") @Nullable String attributes,
                             @QueryParam("excludedAttributes") @Nullable String excludedAttributes,
                             @QueryParam("filter") @Nullable String filter) throws ScimException {
        // Runs before any parsing, so a request without the needed privileges fails before its
        // parameters are examined.
        ScimConnector scimConnector = checkPrivilegesAndGetConnector(request, connectorId);

        ListResponse listResponse = scimConnector.getUsers(
                ScimRequestUtils.parseStartIndex(startIndex),
                ScimRequestUtils.parseCount(count),
                ScimRequestUtils.parseFilter(filter),
                ScimRequestUtils.parseMultiValuedAttributes(attributes),
                ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes));
        return Response.ok(JSONUtil.asJson(listResponse)).build();
    }

    @GET
    @Path("/{userId}")
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response getUser(@Context @Nonnull HttpServletRequest request,
            @PathParam("connectorId") @Nullable String connectorId,
            @PathParam(PATH_PARAM_USER_ID) @Nullable String userId,
            @QueryParam("attributes") @Nullable String attributes,
            @QueryParam("excludedAttributes") @Nullable String excludedAttributes) throws ScimException {
        ScimConnector scimConnector = checkPrivilegesAndGetConnector(request, connectorId);

        // Both null and "" are rejected; the exception is thrown rather than returned as a
        // Response.
        if (userId != null && !userId.isEmpty()) {
            Set<String> attributesSet = ScimRequestUtils.parseMultiValuedAttributes(attributes);
            Set<String> excludedAttributesSet = ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes);

            ScimCoreUser scimUser = scimConnector.getUser(userId, attributesSet,
                    excludedAttributesSet
            );

            return Response.ok(
                    JSONUtil.asJson(scimUser)
            ).build();
        } else {
            throw new BadRequestException(UserResource.MESSAGE_USER_ID_MUST_NOT_BE_EMPTY, BadRequestException.NO_TARGET);
        }
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    @Consumes({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response createUser(@Context @Nonnull HttpServletRequest request,
                               @PathParam("connectorId") @Nullable String connectorId,
                               @QueryParam("attributes") @Nullable String attributes,
                               @QueryParam("excludedAttributes") @Nullable String excludedAttributes,
                               @Nullable String resourceString) throws ScimException {
        ScimConnector scimConnector = checkPrivilegesAndGetConnector(request, connectorId);

        // Only a null body is caught here; an empty string goes on to StructuredData.parseJson.
        if (resourceString == null) {
            return new ScimErrorResponseBuilder()
                    .status(Response.Status.BAD_REQUEST)
                    .detail("request contains no resource string")
                    .build();
        }

        ScimCoreUser createdUser = scimConnector.createOrUpdateUser(
                StructuredData.parseJson(resourceString),
                ScimRequestUtils.parseMultiValuedAttributes(attributes),
                ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes));

        // Answers 201 Created with the serialized user whenever the connector call returns.
        return Response
                .status(Response.Status.CREATED)
                .entity(JSONUtil.asJson(createdUser))
                .build();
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
                         @Nullable String resourceString) throws ScimException {
        ScimConnector scimConnector = checkPrivilegesAndGetConnector(request, connectorId);

        // Order matters: the userId is checked before the body, so a request missing both reports
        // the userId problem.
        if (userId != null && !userId.isEmpty()) {
            if (resourceString == null) {
                return new ScimErrorResponseBuilder()
                        .status(Response.Status.BAD_REQUEST)
                        .detail("request contains no resource string")
                        .build();
            }

            StructuredData structuredData = StructuredData.parseJson(resourceString);

            ScimCoreUser updatedUser = scimConnector.updateUser(userId, structuredData,
                    ScimRequestUtils.parseMultiValuedAttributes(attributes),
                    ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes));

            // Returns 200 with the user as the connector returns it after the update.
            return Response
                    .status(Response.Status.OK)
                    .entity(JSONUtil.asJson(updatedUser))
                    .build();
        } else {
            throw new BadRequestException(UserResource.MESSAGE_USER_ID_MUST_NOT_BE_EMPTY, BadRequestException.NO_TARGET);
        }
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
                         @Nullable String resourceString) throws ScimException {
        ScimConnector scimConnector = checkPrivilegesAndGetConnector(request, connectorId);

        if (userId != null && !userId.isEmpty()) {
            // The level check avoids sanitizing the userId and body when trace output is off; both
            // are sanitized because they come straight from the request.
            if (logger.isTraceEnabled()) {
                logger.trace("PATCH user {}: {}", StringUtil.sanitize(userId), StringUtil.sanitize(resourceString));
            }

            // A null or empty body counts as an empty operation list and answers 304 Not Modified
            // without touching the connector.
            if (resourceString == null || resourceString.isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("PATCH operation for user {} did not contain PATCH operations",
                            StringUtil.sanitize(userId));
                }
                return Response.notModified().build();
            }

            PatchRequest patchRequest = PatchRequest.fromJson(resourceString);
            Map<String, StructuredData> attributesToUpdate = new HashMap<>();
            Set<StructuredData> groupsToAdd = new HashSet<>();
            Set<StructuredData> groupsToRemove = new HashSet<>();
            Set<StructuredData> groupsToReplace = new HashSet<>();
            // Needed because an empty groupsToReplace alone cannot tell whether any REPLACE on
            // groups occurred.
            boolean groupsReplaced = false;

            for (PatchRequest.PatchOperation operation : patchRequest.getOperations()) {
                // The path match ignores case, and every group branch ends in continue so group
                // operations never reach the attribute switch below; e.g. add with value
                // [{"value":"g1"},{"value":"g2"}] puts two entries into groupsToAdd, a single
                // object puts one.
                if ("groups".equalsIgnoreCase(operation.getPath())) {
                    switch (operation.getOp()) {
                    case ADD: {
                        final StructuredData value = operation.getValue();
                        if (value.isList()) {
                            // A list value is flattened into the set, so repeated groups across
                            // operations collapse into one entry.
                            value.asList().forEach(groupsToAdd::add);
                        } else {
                            groupsToAdd.add(value);
                        }
                        continue;
                    }
                    case REPLACE: {
                        // Several REPLACE operations on groups accumulate into one set instead of
                        // the last one winning.
                        groupsReplaced = true;
                        final StructuredData value = operation.getValue();
                        if (value.isList()) {
                            value.asList().forEach(groupsToReplace::add);
                        } else {
                            groupsToReplace.add(value);
                        }
                        continue;
                    }
                    case REMOVE: {
                        final StructuredData value = operation.getValue();
                        if (value.isList()) {
                            value.asList().forEach(groupsToRemove::add);
                        } else {
                            groupsToRemove.add(value);
                        }
                        continue;
                    }
                    // Any operation type other than ADD, REPLACE or REMOVE on groups throws
                    // IllegalStateException.
                    default:
                        throw new IllegalStateException("Unexpected value: " + operation.getOp());
                    }
                }

                // For other paths ADD and REPLACE both overwrite by path, so the last operation on
                // a path wins; e.g. add title=A then remove title leaves title mapped to an empty
                // value.
                switch (operation.getOp()) {
                case ADD:
                case REPLACE:
                    attributesToUpdate.put(operation.getPath(), operation.getValue());
                    break;
                case REMOVE:
                    // An empty StructuredData is the marker the connector receives for a removed
                    // attribute.
                    attributesToUpdate.put(operation.getPath(), StructuredData.create());
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + operation.getOp());
                }
            }

            // The groups to replace are delivered to the connector
            // as the "groups" entry of the attributesToUpdate-Map
            if (groupsReplaced) {
                // Replaced groups are collected in a HashSet, so duplicates collapse and order is
                // not kept. With no REPLACE operation for groups, the "groups" key is never set;
                // a replacement with an empty list sets it empty.
                attributesToUpdate.put("groups", new ListStructuredData(groupsToReplace));
            }

            // Group additions and removals travel as separate sets, while replaced groups and
            // other attributes travel together in the map.
            scimConnector.patchUser(userId, StructuredData.create(attributesToUpdate), groupsToAdd,
                    groupsToRemove,
                    ScimRequestUtils.parseMultiValuedAttributes(attributes),
                    ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes)
            );
             // Answers 204 with no body; the patched user is not read back.
             return Response.noContent().build();
        } else {
            throw new BadRequestException(UserResource.MESSAGE_USER_ID_MUST_NOT_BE_EMPTY, BadRequestException.NO_TARGET);
        }
    }

    @DELETE
    @Path("/{userId}")
    @Produces(
            {MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response deleteUser(@Context @Nonnull HttpServletRequest request,
            @PathParam("connectorId") @Nullable String connectorId,
            @PathParam(PATH_PARAM_USER_ID) @Nullable String userId) throws ScimException {
        ScimConnector scimConnector = checkPrivilegesAndGetConnector(request, connectorId);

        // A null or empty userId is rejected before the connector is called; any other id goes
        // straight to deleteUser.
        if (userId != null && !userId.isEmpty()) {
            scimConnector.deleteUser(userId);
            // Answers 204 with no body once deleteUser returns.
            return Response.noContent().build();
        } else {
            throw new BadRequestException(UserResource.MESSAGE_USER_ID_MUST_NOT_BE_EMPTY, BadRequestException.NO_TARGET);
        }
    }

    @POST
    @Path("/.search")
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    @Consumes({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response getUsersByPost(String resourceString) throws ScimException {
        throw new NotImplementedException("This endpoint is not implemented");
    }
}
