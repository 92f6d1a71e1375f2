/*
 * Exposes user sync administration over REST: listing, creating, replacing, patching and deleting
 * connectors; starting full and single-user syncs; reading, cancelling, downloading and pruning
 * sync status records; handling orphaned directories; and previewing transformations and required
 * groups. Every ConnectorEntity in a response is built from the same pieces: the connector and its
 * validation result from ConnectorService, host application attributes, the last sync status (null
 * for a freshly created connector), a DirectorySelection over all directories, notifications under
 * the key "CON" plus the connector's unique id, and the cron validator. Most handlers parse the
 * raw body with JSONUtil, delegate to a service or the status repository, and return JSON. All
 * fields are final and injected, so one instance serves concurrent requests without state of its
 * own.
 */
package de.priritor.usersync.rest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.task.api.Task;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.commons.util.boundedregex.RegexAndReplacementResult;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.api.RestfulTableResultEntity;
import de.priritor.reconfigure.cronexpressionrest.CronExpressionValidator;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.usersync.api.ConnectorAndValidationResult;
import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.NotificationService;
import de.priritor.usersync.api.SupportInformationGenerator;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.SyncAlreadyRunningException;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.builtin.scim.rest.PATCH;
import de.priritor.usersync.impl.HostApplicationAttributeProvider;
import de.priritor.usersync.rest.entities.ConnectorConfigurationEntity;
import de.priritor.usersync.rest.entities.ConnectorEntity;
import de.priritor.usersync.rest.entities.CountEntity;
import de.priritor.usersync.rest.entities.CreateConnectorEntity;
import de.priritor.usersync.rest.entities.DirectorySelection;
import de.priritor.usersync.rest.entities.ReducedSyncStatus;
import de.priritor.usersync.rest.entities.SyncSingleUserEntity;
import de.priritor.usersync.rest.entities.SyncStatusEntity;
import de.priritor.usersync.rest.entities.TransformationsAndTestValue;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.util.UserSyncUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAX-RS resource under /usersync for managing sync connectors, their sync status records and
 * orphaned directories. Every endpoint except the root first calls
 * checkSysAdmin, so a request without system admin rights ends in
 * InsufficientUserPrivilegeException before any data is read or changed.
 */
@Named("userSyncRestResource")
@Path("/usersync")
public class UserSyncRestResource {

    /**
     * Used in loadUserData (debug), syncSingle (warn on unreadable body) and fetchRequiredGroups
     * (error on unknown mode).
     */
    private static final Logger logger = LoggerFactory.getLogger(UserSyncRestResource.class);

    /**
     * Shared header value that stops browsers and proxies from caching admin data. It is added to
     * most responses, but not to all of them: for example loadUserData, the PATCH error responses,
     * the 204 from deleteConnector and the results of fetchRequiredGroups are built without it.
     */
    private static final CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");

    /**
     * Source of the factory list returned by /factories. It is used nowhere else in this class.
     */
    private final ConnectorFactoryRegistry connectorFactoryRegistry;

    private final UserSyncService userSyncService;

    /**
     * Central service for connector lookup, creation, configuration, validation, deletion,
     * directory listings and required-group previews. Most endpoints go through it.
     */
    private final ConnectorService connectorService;

    /**
     * Queried only through getAll with the key "CON" plus a connector unique id. The result is
     * embedded in each ConnectorEntity.
     */
    private final NotificationService notificationService;

    /**
     * Store of sync status records. Individual records are addressed by int id, while getLast and
     * the per-connector queries use the connector id string.
     */
    private final SyncStatusRepository syncStatusRepository;

    private final PrivilegeChecker privilegeChecker;

    private final HostApplicationAttributeProvider hostApplicationAttributeProvider;

    /**
     * Used only by getAtlasUserResults to attach support information to a detailed status
     * response.
     */
    private final SupportInformationGenerator supportInformationGenerator;


    /**
     * Not called directly here. It is handed to every ConnectorEntity constructor.
     */
    private final CronExpressionValidator cronExpressionValidator;

    /**
     * Constructor injection; each dependency is stored as given, and none is checked for null
     * here.
     */
    @Inject
    public UserSyncRestResource(
        final ConnectorFactoryRegistry connectorFactoryRegistry,
        final UserSyncService userSyncService,
        final ConnectorService connectorService,
        final NotificationService notificationService,
        final SyncStatusRepository syncStatusRepository,
        final PrivilegeChecker privilegeChecker,
        final HostApplicationAttributeProvider hostApplicationAttributeProvider,
        final SupportInformationGenerator supportInformationGenerator,
        final CronExpressionValidator cronExpressionValidator) {
        this.connectorFactoryRegistry = connectorFactoryRegistry;
        this.userSyncService = userSyncService;
        this.connectorService = connectorService;
        this.notificationService = notificationService;
        this.syncStatusRepository = syncStatusRepository;
        this.privilegeChecker = privilegeChecker;
        this.hostApplicationAttributeProvider = hostApplicationAttributeProvider;
        this.supportInformationGenerator = supportInformationGenerator;
        this.cronExpressionValidator = cronExpressionValidator;
    }

    /**
     * A plain GET on /usersync itself answers 404 with no body and no privilege check. Sub-paths
     * are served by the methods below.
     */
    @GET
    public Response rootTo404() {
        return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @ReadOnlyAccessAllowed
    @Path("/factories")
    public Response listFactories(@Context  HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        // The registry supplies ready-made entities, so they are serialized without any mapping
        // step.
        return Response.ok().entity(JSONUtil.asJson(this.connectorFactoryRegistry.getRegisteredConnectorFactoryEntities())).cacheControl(ccNoCache).build();
    }

    /**
     * Returns every connector without paging. Host attributes and the full directory list are
     * fetched again for each connector inside the map step, so the number of service calls grows
     * with the number of connectors.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @ReadOnlyAccessAllowed
    @Path("/connector")
    public Response listConnectors(@Context  HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        return Response.ok().entity(
            JSONUtil.asJson(
                this.connectorService.getConnectors()
                    .stream()
                    .map(
                        (connectorAndValidationResult) -> {
                            // The DirectorySelection pairs the complete directory list with this
                            // connector's include-all flag. The notification key is built from the
                            // connector's unique id in the same way as in every other handler.
                            return new ConnectorEntity(
                                connectorAndValidationResult.getConnector(),
                                connectorAndValidationResult.getValidationResult(),
                                this.hostApplicationAttributeProvider.getHostApplicationAttributes(),
                                this.syncStatusRepository.getLast(connectorAndValidationResult.getUniqueId()),
                                new DirectorySelection(connectorService.getAllDirectories(), connectorAndValidationResult.getConnector().isIncludeAllDirectories()),
                                this.notificationService.getAll("CON" + connectorAndValidationResult.getUniqueId()), cronExpressionValidator
                            );
                        }
                    )
                    .collect(Collectors.toList())
            )
        ).cacheControl(ccNoCache).build();
    }

    /**
     * Same entity building as listConnectors, but the result is handed to RestUtil.cutToPage with
     * page and limit.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/connector/list")
    public Response listConnectorsForFrontend(@QueryParam("page") @DefaultValue("0") int page,
                                              @QueryParam("limit") @DefaultValue("10") int limit,
                                              @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        // All entities are built before paging, so the work done per request depends on the total
        // number of connectors, not on limit.
        List<ConnectorEntity> connectorEntityList = this.connectorService.getConnectors()
            .stream()
            .map(
                (connectorAndValidationResult) -> {
                    return new ConnectorEntity(
                        connectorAndValidationResult.getConnector(),
                        connectorAndValidationResult.getValidationResult(),
                        this.hostApplicationAttributeProvider.getHostApplicationAttributes(),
                        this.syncStatusRepository.getLast(connectorAndValidationResult.getUniqueId()),
                        new DirectorySelection(connectorService.getAllDirectories(), connectorAndValidationResult.getConnector().isIncludeAllDirectories()),
                        this.notificationService.getAll("CON" + connectorAndValidationResult.getUniqueId()), cronExpressionValidator
                    );
                }
            )
            .collect(Collectors.toList());

        // Page and limit default to 0 and 10 when the query parameters are absent.
        return RestUtil.cutToPage(connectorEntityList, page, limit);
    }

    /**
     * Paged counterpart of /orphaneddirectory, which returns the whole list without paging.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/orphaneddirectories")
    public Response listOrphanedDirectoriesForFrontend(@QueryParam("page") @DefaultValue("0") int page,
                                              @QueryParam("limit") @DefaultValue("10") int limit,
                                              @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        return RestUtil.cutToPage(this.connectorService.getOrphanedDirectories(), page, limit);
    }

    /**
     * Loads one connector by its unique id. ConnectorNotFoundException,
     * ConfigurationFailedException and ConnectorFactoryNotAvailableException from the lookup are
     * not caught and leave the method unchanged.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @ReadOnlyAccessAllowed
    @Path("/connector/{id}")
    public Response getConnector(@PathParam("id") String id,
                                 @Context HttpServletRequest request)
        throws InsufficientUserPrivilegeException, ConnectorFactoryNotAvailableException, ConnectorNotFoundException, ConfigurationFailedException {
        privilegeChecker.checkSysAdmin(request);
        final ConnectorAndValidationResult<?, ?> connectorAndValidationResult = this.connectorService.getConnectorByUniqueId(id);
        Map<String, String> hostApplicationAttributes = this.hostApplicationAttributeProvider.getHostApplicationAttributes();
        // Read from the connector returned by the lookup, so the include-all flag reflects its
        // current configuration.
        DirectorySelection directorySelection = new DirectorySelection(connectorService.getAllDirectories(), connectorAndValidationResult.getConnector().isIncludeAllDirectories());
        ConnectorEntity entity = new ConnectorEntity(
            connectorAndValidationResult.getConnector(),
            connectorAndValidationResult.getValidationResult(),
            hostApplicationAttributes,
            this.syncStatusRepository.getLast(id),
            directorySelection,
            this.notificationService.getAll("CON" + connectorAndValidationResult.getUniqueId()), cronExpressionValidator
            );
        return Response.ok().entity(
            JSONUtil.asJson(
                entity
            )
        ).cacheControl(ccNoCache).build();
    }

    /**
     * Backs a paged table of status rows for one connector. The rows are reduced to
     * ReducedSyncStatus, so per-user results are left out.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @ReadOnlyAccessAllowed
    @Path("/connector/{connectorId}/syncstatus")
    public Response listSyncStatusForConnector(@PathParam("connectorId") String connectorId,
                                     @QueryParam("page") @DefaultValue("0") int page,
                                     @QueryParam("limit") @DefaultValue("10") int limit,
                                     @Context HttpServletRequest request)
        throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        // Counted separately from the slice so the table can show how many records exist beyond
        // the current page.
        final int total = this.syncStatusRepository.countForConnector(connectorId);
        // Page is turned into a row offset: with page 2 and limit 10 the repository is asked for
        // 10 records starting at offset 20.
        List<ReducedSyncStatus> statusList = this.syncStatusRepository.getAllForConnector(connectorId, page * limit, limit).stream().map(ReducedSyncStatus::new).collect(Collectors.toList());
        return new RestfulTableResultEntity(statusList, total).toResponse();
    }

    /**
     * The body must name a connector class. A null or empty name gives 400 with no body and
     * nothing is created.
     */
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @ReadOnlyAccessAllowed
    @Path("/connector")
    public Response createConnector(final String jsonString,
                                    @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        privilegeChecker.checkSysAdmin(request);
        CreateConnectorEntity createConnectorEntity = JSONUtil.fromJson(jsonString, CreateConnectorEntity.class);
        if (createConnectorEntity.getConnectorClassName() != null && ! createConnectorEntity.getConnectorClassName().isEmpty()) {
            // Creates a connector through the service and validates it at once, so the 201
            // response already reports what its initial configuration lacks.
            final Connector<?> connector = this.connectorService.create(createConnectorEntity.getConnectorClassName());
            ConnectorEntity entity = new ConnectorEntity(
                    connector,
                    this.connectorService.validate(connector),
                    this.hostApplicationAttributeProvider.getHostApplicationAttributes(),
                    null,
                    new DirectorySelection(connectorService.getAllDirectories(), connector.isIncludeAllDirectories()),
                    this.notificationService.getAll("CON" + connector.getUniqueId()), cronExpressionValidator
            );
            return Response.status(Response.Status.CREATED).entity(
                    JSONUtil.asJson(
                            entity
                    )
            ).cacheControl(ccNoCache).build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).cacheControl(ccNoCache).build();
        }
    }

    /**
     * Replaces a connector's configuration. The body is a wrapper whose configurationJson field
     * carries the new configuration as a JSON string, not as a nested object.
     */
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PUT
    @ReadOnlyAccessAllowed
    @Path("/connector/{id}")
    public Response configureConnector(final @PathParam("id") String id, final String json,
                                       @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, ConnectorFactoryNotAvailableException, ConnectorNotFoundException, ConfigurationFailedException {
        privilegeChecker.checkSysAdmin(request);
        ConnectorConfigurationEntity configEntity = JSONUtil.fromJson(json, ConnectorConfigurationEntity.class);
        final String jsonString = configEntity.configurationJson;
        // A missing or empty configurationJson gives 400 with a JSON message, and configure is not
        // called.
        if (jsonString != null && !jsonString.isEmpty()) {
            // A validation failure does not change the status here: the response is 200 and the
            // failing ValidationResult sits inside the returned ConnectorEntity.
            // patchConnectorConfiguration answers 400 in that case.
            ConnectorAndValidationResult<?,?> connectorAndValidationResult  = this.connectorService.configure(id, jsonString);

            return Response.ok().entity(
                    JSONUtil.asJson(
                            new ConnectorEntity(
                                    connectorAndValidationResult.getConnector(),
                                    connectorAndValidationResult.getValidationResult(),
                                    this.hostApplicationAttributeProvider.getHostApplicationAttributes(),
                                    this.syncStatusRepository.getLast(id),
                                    new DirectorySelection(connectorService.getAllDirectories(), connectorAndValidationResult.getConnector().isIncludeAllDirectories()),
                                    this.notificationService.getAll("CON" + connectorAndValidationResult.getUniqueId()), cronExpressionValidator)
                    )
            ).cacheControl(ccNoCache).build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).entity("{ \"message\" : \"configuration must not be null or empty\" }").cacheControl(ccNoCache).build();
        }
    }

    /**
     * Applies a partial update to the stored configuration and then runs it through the same
     * configure call as the PUT handler. The registered content types let clients send either a
     * merge patch or a JSON Patch operation list.
     */
    @Consumes({MediaType.APPLICATION_JSON, "application/merge-patch+json", "application/json-patch+json"})
    @Produces(MediaType.APPLICATION_JSON)
    @PATCH
    @ReadOnlyAccessAllowed
    @Path("/connector/{id}")
    public Response patchConnectorConfiguration(final @PathParam("id") String id, final String patchForConfigurationJson,
                                       @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, ConnectorFactoryNotAvailableException, ConnectorNotFoundException, ConfigurationFailedException {
        privilegeChecker.checkSysAdmin(request);

        // A null or empty body gives 400 before the connector is looked up.
        if (patchForConfigurationJson != null && !patchForConfigurationJson.isEmpty()) {
            final JsonNode existingConfigurationJson;
            try {
                // Only this lookup turns ConnectorNotFoundException into 404. The same exception
                // thrown later by configure is not caught here.
                ConnectorAndValidationResult<?,?> existingConnectorAndValidationResult  = this.connectorService.getConnectorByUniqueId(id);
                existingConfigurationJson = JSONUtil.asJsonNode(
                        existingConnectorAndValidationResult.getConnector().getConfiguration()
                );
            } catch (ConnectorNotFoundException e) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            final JsonNode patchedJson;
            // Selection is by substring of the Content-Type header. Only a type containing
            // application/json-patch+json is treated as an operation list; plain application/json,
            // application/merge-patch+json and a missing header all fall through to merge patch.
            final String contentType = request.getContentType();
            try {
                if (contentType != null && contentType.contains("application/json-patch+json")) {
                    patchedJson = JSONUtil.applyPatch(existingConfigurationJson, JSONUtil.asJsonNode(patchForConfigurationJson));
                } else {
                    // Under merge-patch rules, existing {"a":1,"b":2} patched with
                    // {"b":null,"c":3} yields {"a":1,"c":3}: null removes a member and other
                    // members are added or replaced.
                    patchedJson = JSONUtil.applyMergePatch(existingConfigurationJson, JSONUtil.asJsonNode(patchForConfigurationJson));;
                }
            } catch (JSONUtil.JsonPatchFailedException e) {
                // The patch error message is concatenated into the JSON string without escaping,
                // and this response carries no cache header.
                return Response.status(Response.Status.BAD_REQUEST).entity("{ \"message\" : \"Patch failed:" + e.getMessage() + "\"}").build();
            }

            // The patched tree is serialized back to a string because configure takes the same
            // textual form as the PUT body.
            ConnectorAndValidationResult<?,?> connectorAndValidationResult  = this.connectorService.configure(id, patchedJson.toString());
            ValidationResult validationResult = connectorAndValidationResult.getValidationResult();
            // The validity check runs only after configure has returned. An invalid result sends
            // just the ValidationResult with 400 instead of a full connector entity.
            if (!validationResult.isValid()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(
                    JSONUtil.asJson(
                        validationResult
                    )
                ).build();
            }
            return Response.status(Response.Status.OK).entity(
                JSONUtil.asJson(
                    new ConnectorEntity(
                        connectorAndValidationResult.getConnector(),
                        connectorAndValidationResult.getValidationResult(),
                        this.hostApplicationAttributeProvider.getHostApplicationAttributes(),
                        this.syncStatusRepository.getLast(id),
                        new DirectorySelection(connectorService.getAllDirectories(), connectorAndValidationResult.getConnector().isIncludeAllDirectories()),
                        this.notificationService.getAll("CON" + connectorAndValidationResult.getUniqueId()), cronExpressionValidator)
                )
            ).cacheControl(ccNoCache).build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).entity("{ \"message\" : \"configuration patch must not be null or empty\" }").cacheControl(ccNoCache).build();
        }
    }

    /**
     * Returns 204 when the service reports a deletion and 404 when it returns false, for example
     * for an unknown id.
     */
    @DELETE
    @Path("/connector/{id}")
    public Response deleteConnector(final @PathParam("id") String id,
                                    @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        if (this.connectorService.delete(id)) {
            return Response.noContent().build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
        }
    }

    /**
     * Starts a full sync for the connector and returns the SyncStatus the service hands back.
     * SyncAlreadyRunningException and the connector lookup exceptions propagate out of the method.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @ReadOnlyAccessAllowed
    @Path("/connector/{id}/sync")
    public Response startSync(@PathParam("id") String id,
                              @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, ConnectorNotAvailableException, SyncAlreadyRunningException, ConfigurationFailedException, ConnectorFactoryNotAvailableException, ConnectorNotFoundException {
        privilegeChecker.checkSysAdmin(request);
        final SyncStatus syncStatus = this.userSyncService.sync(id);
        return Response.ok().entity(JSONUtil.asJson(new SyncStatusEntity(syncStatus))).cacheControl(ccNoCache).build();
    }

    /**
     * Fetches one user's attributes straight from the connector's backend so an admin can inspect
     * raw data without syncing. The id query parameter names the user; the path parameter names
     * the connector.
     */
    @GET
    @ReadOnlyAccessAllowed
    @Produces("application/json")
    @Path("/connector/{connectorId}/loaduser")
    public Response loadUserData(final @PathParam("connectorId") String connectorId,
                                    final @QueryParam("id") String identifier,
                                    @Context HttpServletRequest request)
        throws InsufficientUserPrivilegeException, ConfigurationFailedException, ConnectorNotFoundException, ConnectorFactoryNotAvailableException, TransformationFailedException, UserFindFailedException {
        privilegeChecker.checkSysAdmin(request);
        final Connector<?> connector = this.connectorService.getConnectorByUniqueId(connectorId).getConnector();
        // An empty StructuredData is passed as the additional data argument; this endpoint takes
        // none from the request.
        Object userData = connector.loadUserAttributesFromBackend(identifier, StructuredData.create());
        if (userData == null) {
            // The guard skips sanitizing the identifier when debug logging is off. The identifier
            // is sanitized because it comes straight from the query string.
            if (logger.isDebugEnabled()) {
                logger.debug("No user found for id {}", StringUtil.sanitize(identifier));
            }
            // A backend that finds no user yields 404 with no body. This is not treated as an
            // error.
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok().entity(JSONUtil.asJson(userData)).build();
    }

    /**
     * Syncs one user. The body is optional: with a null or blank body the sync runs with an empty
     * identifier, empty additional data and no primary attribute override.
     */
    @POST
    @ReadOnlyAccessAllowed
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/connector/{connectorUID}/syncsingle")
    public Response syncSingle(@PathParam("connectorUID") String uniqueId,
                               String singleSyncDataJson,
                               @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, ConfigurationFailedException, ConnectorNotFoundException, ConnectorNotAvailableException, ConnectorFactoryNotAvailableException {
        privilegeChecker.checkSysAdmin(request);
        MapStructuredData additionalData = StructuredData.create();
        String overridingPrimaryAttribute = null;
        String identifier = "";
        // trim() makes a whitespace-only body count as absent, so it is not parsed.
        if (singleSyncDataJson != null && !singleSyncDataJson.trim().isEmpty()) {
            try {
                final SyncSingleUserEntity syncEntity = JSONUtil.fromJson(singleSyncDataJson, SyncSingleUserEntity.class);
                additionalData = syncEntity.getAdditionalData();
                identifier = syncEntity.getIdentifier();
                // The username flag takes precedence: when it is set, any explicit
                // overridingPrimaryAttribute in the body is ignored.
                if (syncEntity.isOverridePrimaryAttributeWithUsername()) {
                    // use USERNAME attribute from providor
                    overridingPrimaryAttribute = "ATTR_NAME";
                } else {
                    overridingPrimaryAttribute = syncEntity.getOverridingPrimaryAttribute();
                    // A blank override is turned into null, so sending "" or spaces means no
                    // override rather than an empty attribute name.
                    if (overridingPrimaryAttribute != null && overridingPrimaryAttribute.trim().isEmpty()) {
                        overridingPrimaryAttribute = null;
                    }
                }
            } catch (Exception e) {
                // Any exception while reading the body is logged together with the raw body. The
                // client receives HTTP 200 with a failure result, so callers must inspect the
                // result instead of the status code.
                logger.warn("Reading additional data from {} failed", singleSyncDataJson, e);
                return Response.ok().entity(JSONUtil.asJson(SyncSingleUserResult.createFailure("Reading Data failed, check logs for details: " + e.getMessage()))).cacheControl(ccNoCache).build();
            }
        }

        // The sync outcome, success or failure, is always returned with 200. Exceptions thrown by
        // syncSingleUser itself are not caught here.
        final SyncSingleUserResult result = this.userSyncService.syncSingleUser(identifier, additionalData, null, overridingPrimaryAttribute, uniqueId);
        return Response.ok().entity(JSONUtil.asJson(result)).cacheControl(ccNoCache).build();
    }


    /**
     * Returns every stored status, reduced and unpaged, so the response size grows with the
     * repository.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @ReadOnlyAccessAllowed
    @Path("/syncstatus")
    public Response getAllSyncStatus(@Context HttpServletRequest request)
        throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        return Response.ok().entity(JSONUtil.asJson(this.syncStatusRepository.getAll().stream().map(ReducedSyncStatus::new).collect(Collectors.toList()))).cacheControl(ccNoCache).build();
    }

    /**
     * A non-numeric id does not reach this method because the path parameter is bound to an int.
     * An unknown id gives 404.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @ReadOnlyAccessAllowed
    @Path("/syncstatus/{id}")
    public Response getSyncStatus(@PathParam("id") int id,
                                  @Context HttpServletRequest request)
        throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        final Optional<? extends SyncStatus> statusOpt = this.syncStatusRepository.get(id);
        if (statusOpt.isPresent()) {
            return Response.ok().entity(JSONUtil.asJson(new SyncStatusEntity(statusOpt.get()))).cacheControl(ccNoCache).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
        }
    }

    /**
     * Returns one status with a page of its per-user results. success and notmodified default to
     * true, so both kinds are included unless the client turns them off.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @ReadOnlyAccessAllowed
    @Path("/syncstatus/{id}/results")
    public Response getAtlasUserResults(@DefaultValue("true") @QueryParam("success") boolean includeSuccess,
                                        @DefaultValue("true") @QueryParam("notmodified") boolean includeNotModified,
                                        @DefaultValue("0") @QueryParam("start") int startIndex,
                                        @DefaultValue("10") @QueryParam("count") int count,
                                        @PathParam("id") int id,
                                        @Context HttpServletRequest request)
        throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        final Optional<? extends SyncStatus> statusOpt = this.syncStatusRepository.get(id);
        if (statusOpt.isPresent()) {
            final SyncStatus syncStatus = statusOpt.get();
            String warningMessage = null;
            // A negative count is the only case in which a warning is built. Because resultCount
            // is an int, the >= test holds only when it equals Integer.MAX_VALUE: with count -1
            // and 500 stored results, warningMessage stays null.
            if (count < 0) {
                final int resultCount = statusOpt.get().getResultCount();
                if (resultCount >= Integer.MAX_VALUE) {
                    warningMessage = "Result list is limited to " + Integer.MAX_VALUE + " of " + resultCount + " results";
                }
            }
            // Start index, count and the two filters go to the status record itself, which selects
            // the page.
            final List<SyncUserResult> syncUserResultList = syncStatus.fetchResults(startIndex, count, includeSuccess, includeNotModified);
            // Support information for the status's connector is generated on every call to this
            // endpoint, with the flag set to true.
            SyncStatusEntity syncStatusWithResults = new SyncStatusEntity(syncStatus, syncUserResultList, warningMessage, this.supportInformationGenerator.generate(syncStatus.getConnectorUID(), true));
            return Response.ok().entity(JSONUtil.asJson(syncStatusWithResults)).cacheControl(ccNoCache).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
        }
    }

    /**
     * Streams the result file recorded on a status as a download. All three failure cases answer
     * 404 with a short plain-text reason.
     */
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @GET
    @ReadOnlyAccessAllowed
    @Path("/syncstatus/{id}/resultfile")
    public Response getFile(@PathParam("id") int id,
                                        @Context HttpServletRequest request)
        throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        final Optional<? extends SyncStatus> statusOpt = this.syncStatusRepository.get(id);
        if (statusOpt.isPresent()) {
            final SyncStatus syncStatus = statusOpt.get();
            String resultFilePath = syncStatus.getResultFilePath();
            if (resultFilePath == null) {
                return Response.status(Response.Status.NOT_FOUND).entity("No ResultFile in status").cacheControl(ccNoCache).build();
            }
            // The path comes from the stored status record, not from the request.
            File file = new File(resultFilePath);
            // canRead() is false both for a missing file and for one the server cannot read, so
            // both produce the same 404.
            if (!file.canRead()) {
                return Response.status(Response.Status.NOT_FOUND).entity("Could not read " + resultFilePath).cacheControl(ccNoCache).build();
            }
            // The attachment name is only the last path segment, so a stored path such as
            // /data/sync/result-42.csv is offered as result-42.csv.
            return Response.ok(file, MediaType.APPLICATION_OCTET_STREAM)
                .header("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"" )
                .build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).entity("Status not found").cacheControl(ccNoCache).build();
        }
    }

    @DELETE
    @ReadOnlyAccessAllowed
    @Path("/syncstatus/{id}")
    public Response deleteSynncStatus(@PathParam("id") int id,
                                      @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        // Returns 204 when the repository deletes the record and 404 when it reports nothing
        // deleted.
        final boolean deleted = this.syncStatusRepository.delete(id);
        if (deleted) {
            return Response.noContent().cacheControl(ccNoCache).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
        }
    }

    /**
     * Requests cancellation by changing the status record. The response is 200 with the current
     * status whenever the record exists, whether or not it was changed.
     */
    @POST
    @ReadOnlyAccessAllowed
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/syncstatus/{id}/cancel")
    public Response cancelSync(@PathParam("id") int id,
                               @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        final Optional<? extends SyncStatus> statusOpt = this.syncStatusRepository.get(id);
        if (statusOpt.isPresent()) {
            SyncStatus status = statusOpt.get();
            // if it is already cancelling nothing to do here
            if (status.getStatus() == Task.Status.RUNNING) {
                // Only RUNNING moves to CANCELLING. Every other state, finished ones included, is
                // returned unchanged.
                status.setStatus(Task.Status.CANCELLING);
            }
            return Response.ok().entity(JSONUtil.asJson(new SyncStatusEntity(status))).cacheControl(ccNoCache).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
        }
    }

    @DELETE
    @ReadOnlyAccessAllowed
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/syncstatus/cleanup/{olderThan}")
    public Response cleanup(@PathParam("olderThan") long olderThan,
                              @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        final int countCleanedUp = this.syncStatusRepository.cleanup(olderThan);
        return Response.ok().entity(JSONUtil.asJson(new CountEntity(countCleanedUp))).cacheControl(ccNoCache).build();
    }

    /**
     * Cleans up sync status that were done with an old usersync version
     */
    @DELETE
    @ReadOnlyAccessAllowed
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/syncstatus/cleanuplegacy/{olderThan}")
    public Response cleanupLegacy(@PathParam("olderThan") long olderThan,
                            @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        final int countCleanedUp = this.syncStatusRepository.cleanupLegacy(olderThan);
        // Unlike cleanup, the CountEntity is passed as an object rather than a pre-serialized JSON
        // string, so the JAX-RS provider serializes it.
        return Response.ok().entity(new CountEntity(countCleanedUp)).cacheControl(ccNoCache).build();
    }

    /**
     * Unpaged counterpart of /orphaneddirectories. The entity goes straight into Response.ok as a
     * JSON string.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/orphaneddirectory")
    public Response listOrphanedDirectories(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        return Response.ok(JSONUtil.asJson(connectorService.getOrphanedDirectories()))
            .cacheControl(ccNoCache)
            .build();
    }

    @DELETE
    @ReadOnlyAccessAllowed
    @Path("/orphaneddirectory/{id}")
    public Response deleteOrphanedDirectory(@PathParam("id") int directoryId, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        // Service exceptions are mapped to statuses: InvalidOperationException gives 400 with its
        // message, DirectoryNotFoundException gives 404, and AtlasUserOperationFailedException
        // gives 500 with the exception object itself as the entity.
        privilegeChecker.checkSysAdmin(request);
        try {
            connectorService.deleteOrphanedDirectory(directoryId);
            return Response.noContent().cacheControl(ccNoCache).build();
        } catch (InvalidOperationException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).cacheControl(ccNoCache).build();
        } catch (DirectoryNotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
        } catch (AtlasUserOperationFailedException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e).cacheControl(ccNoCache).build();
        }
    }

    /**
     * Lets an admin try regex transformations on a sample value. Validation and application both
     * answer 200, so the client tells them apart by the ok flag in the returned result.
     */
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @ReadOnlyAccessAllowed
    @Path("/testtransformations")
    public Response testTransformations(final String jsonString,
                                    @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        TransformationsAndTestValue transformationsAndTestValue = JSONUtil.fromJson(jsonString, TransformationsAndTestValue.class);
        // The transformations are checked before use, so an invalid pattern returns only the check
        // result and the test value is never processed.
        RegexAndReplacementResult checkResult = RegexAndReplacement.checkValid(transformationsAndTestValue.transformations);
        if (checkResult.isOk()) {
            RegexAndReplacementResult result = RegexAndReplacement.apply(transformationsAndTestValue.testValue, transformationsAndTestValue.transformations);
            return Response.ok().entity(JSONUtil.asJson(result)).cacheControl(ccNoCache).build();
        }
        return Response.ok().entity(JSONUtil.asJson(checkResult)).cacheControl(ccNoCache).build();
    }

    /**
     * Previews which groups a connector would require, computed either by Groovy code or by a list
     * of group patterns. The mode query parameter picks how the body is parsed.
     */
    @POST
    @ReadOnlyAccessAllowed
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{connectorid}/previewrequiredgroups")
    public Response fetchRequiredGroups(final String jsonString, @PathParam("connectorid") String connectorId,
                                        @QueryParam("mode") String mode, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, ConnectorFactoryNotAvailableException, ConfigurationFailedException, GeneralSyncException {
        privilegeChecker.checkSysAdmin(request);
        Map<String, String> groupIdsAndNames;
        // equalsIgnoreCase accepts Groovy or GROOVY as well. A missing mode is null, matches
        // neither branch and ends in 400.
        if ("groovy".equalsIgnoreCase(mode)) {
            FetchRequiredGroupsGroovyEntity fetchRequiredGroupsGroovyEntity = JSONUtil.fromJson(jsonString, FetchRequiredGroupsGroovyEntity.class);
            String groovyCode = fetchRequiredGroupsGroovyEntity.getGroovy();
            try {
                // A connector that cannot be found gives 404 in either mode. Other service
                // exceptions propagate out of the method.
                groupIdsAndNames = connectorService.fetchRequiredGroupIdsAndNames(connectorId, groovyCode);
            } catch (ConnectorNotFoundException e) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        } else if ("regex".equalsIgnoreCase(mode)) {
            // This branch expects a body of the form {"requiredGroups": [...]}; the Groovy branch
            // expects {"groovy": "..."}.
            FetchRequiredGroupsRegexEntity fetchRequiredGroupsEntity = JSONUtil.fromJson(jsonString, FetchRequiredGroupsRegexEntity.class);
            try {
                groupIdsAndNames = connectorService.fetchRequiredGroupIdsAndNames(connectorId, fetchRequiredGroupsEntity.getRequiredGroups());
            } catch (ConnectorNotFoundException e) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        } else {
            // The rejected mode is logged at error level and the response has no body.
            logger.error("Invalid mode: {}", mode);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        // The id-to-name map is turned into a key-value list for the frontend, and the response is
        // sent without the no-cache header.
        return Response.ok().entity(JSONUtil.asJson(UserSyncUtils.asKeyValueList(groupIdsAndNames))).build();
    }

    /**
     * Immutable body for the Groovy mode. Jackson builds it through the annotated constructor from
     * the single groovy property.
     */
    private static class FetchRequiredGroupsGroovyEntity {
        private final String groovy;

        @JsonCreator
        public FetchRequiredGroupsGroovyEntity(final @JsonProperty("groovy") String groovy) {
            // If the property is absent, Jackson passes null by default and the null code goes on
            // to the service unchanged.
            this.groovy = groovy;
        }

        public String getGroovy() {
            return this.groovy;
        }
    }

    /**
     * Immutable body for the regex mode, bound by Jackson from the requiredGroups property.
     */
    private static class FetchRequiredGroupsRegexEntity {
        private final List<String> requiredGroups;

        @JsonCreator
        public FetchRequiredGroupsRegexEntity(final @JsonProperty("requiredGroups") List<String> requiredGroups) {
            // The list is stored as received, without a copy. An absent property leaves it null by
            // default.
            this.requiredGroups = requiredGroups;
        }

        public List<String> getRequiredGroups() {
            return this.requiredGroups;
        }
    }
}
