/*
 * Exposes a JAX-RS REST API under /usersync for managing sync connectors, starting and cancelling
 * user syncs, and reading, downloading and pruning sync status records. Every handler except
 * rootTo404 and getNextSync first passes the servlet request to privilegeChecker.checkPrivileges,
 * which is declared to throw InsufficientUserPrivilegeException; that exception propagates out of
 * each handler except testTransformations, which catches it and answers 403 itself. Request bodies
 * arrive as raw JSON strings parsed with Utils.fromJson, and most responses are serialized with
 * Utils.asJson and carry the shared no-cache header. Connector views combine data from
 * connectorService, syncStatusRepository, hostApplicationAttributeProvider and the cron helpers
 * into ConnectorEntity, while status views wrap SyncStatus in SyncStatusEntity or
 * ReducedSyncStatus.
 */
package de.priritor.usersync.rest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SupportInformationGenerator;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.api.exception.SyncAlreadyRunningException;
import de.priritor.usersync.api.mapping.RegexAndReplacement;
import de.priritor.usersync.api.mapping.RegexAndReplacementResult;
import de.priritor.usersync.impl.HostApplicationAttributeProvider;
import de.priritor.usersync.rest.entities.ConnectorConfigurationEntity;
import de.priritor.usersync.rest.entities.ConnectorEntity;
import de.priritor.usersync.rest.entities.ConnectorFactoryEntity;
import de.priritor.usersync.rest.entities.CountEntity;
import de.priritor.usersync.rest.entities.CreateConnectorEntity;
import de.priritor.usersync.rest.entities.CronExpressionEntity;
import de.priritor.usersync.rest.entities.ReducedSyncStatus;
import de.priritor.usersync.rest.entities.SyncStatusEntity;
import de.priritor.usersync.rest.entities.TransformationsAndTestValue;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.util.Utils;
import de.priritor.usersync.util.cron.CronExpressionValidator;
import de.priritor.usersync.util.cron.CronUtil;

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

/**
 * Registered as a named injectable bean; all per-request data travels through method parameters,
 * and the fields hold only the collaborators set once in the constructor plus the static cache
 * header.
 */
@Named("userSyncRestResource")
@Path("/usersync")
public class UserSyncRestResource {
    /**
     * Cache-Control value added to most responses so that browsers and proxies do not store or
     * reuse connector and status payloads, which can change between calls.
     */
    private static CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");
    private final ConnectorFactoryRegistry connectorFactoryRegistry;
    private final UserSyncService userSyncService;
    private final ConnectorService connectorService;
    private final SyncStatusRepository syncStatusRepository;
    private final PrivilegeChecker privilegeChecker;
    private final HostApplicationAttributeProvider hostApplicationAttributeProvider;
    private final SupportInformationGenerator supportInformationGenerator;
    private final CronExpressionValidator cronExpressionValidator;
    private final CronUtil cronUtil;

    /**
     * All collaborators are supplied by the injection container and kept unchanged for the
     * lifetime of the resource.
     */
    @Inject
    public UserSyncRestResource(ConnectorFactoryRegistry connectorFactoryRegistry,
                                UserSyncService userSyncService,
                                ConnectorService connectorService,
                                SyncStatusRepository syncStatusRepository,
                                PrivilegeChecker privilegeChecker,
                                HostApplicationAttributeProvider hostApplicationAttributeProvider,
                                SupportInformationGenerator supportInformationGenerator,
                                CronExpressionValidator cronExpressionValidator,
                                CronUtil cronUtil) {
        this.connectorFactoryRegistry = connectorFactoryRegistry;
        this.userSyncService = userSyncService;
        this.connectorService = connectorService;
        this.syncStatusRepository = syncStatusRepository;
        this.privilegeChecker = privilegeChecker;
        this.hostApplicationAttributeProvider = hostApplicationAttributeProvider;
        this.supportInformationGenerator = supportInformationGenerator;
        this.cronExpressionValidator = cronExpressionValidator;
        this.cronUtil = cronUtil;
    }

    /**
     * A GET on the bare /usersync path always answers 404, with no body and no cache.
     */
    @GET
    public Response rootTo404() {
        return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @ReadOnlyAccessAllowed
    @Path("/factories")
    public Response listFactories(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkPrivileges(request);
        // Only the values of the registry map are used; each registered factory becomes one
        // ConnectorFactoryEntity, and the map keys are dropped.
        var entities = connectorFactoryRegistry.getRegisteredConnectorFactories().values().stream()
                .map(ConnectorFactoryEntity::new).collect(Collectors.toList());
        return Response.ok().entity(Utils.asJson(entities)).cacheControl(ccNoCache).build();
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @ReadOnlyAccessAllowed
    @Path("/connector")
    public Response listConnectors(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkPrivileges(request);
        // For each connector, host attributes and the writable-directory list are fetched again
        // inside the lambda, together with that connector's last status. Unlike getConnector, this
        // list always offers writable directories only, whatever includeAllDirectories says.
        return Response.ok().entity(Utils.asJson(connectorService.getConnectors().stream()
                .map(c -> new ConnectorEntity(c,
                        hostApplicationAttributeProvider.getHostApplicationAttributes(),
                        syncStatusRepository.getLast(c.getId()),
                        connectorService.getWritableDirectoriesSelectionList(),
                        cronExpressionValidator,
                        cronUtil))
                .collect(Collectors.toList()))).cacheControl(ccNoCache).build();
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @ReadOnlyAccessAllowed
    @Path("/connector/{id}")
    public Response getConnector(@PathParam("id") int id, @Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException, ConnectorFactoryNotAvailableException, ConnectorNotFoundException, ConfigurationFailedException {
        privilegeChecker.checkPrivileges(request);
        // Any ConnectorNotFoundException or factory/configuration exception raised here propagates
        // out of the handler, so no JSON body is built for an unknown id.
        var connector = connectorService.getConnector(id);
        var hostApplicationAttributes = hostApplicationAttributeProvider.getHostApplicationAttributes();
        Map<Long, String> directorySelection;
        // includeAllDirectories widens the directory choices from the writable-only list to the
        // list of all directories; the chosen map (id to label) is passed into the entity.
        if (connector.isIncludeAllDirectories()) {
            directorySelection = connectorService.getAllDirectoriesSelectionList();
        } else {
            directorySelection = connectorService.getWritableDirectoriesSelectionList();
        }
        var entity = new ConnectorEntity(connector, hostApplicationAttributes, syncStatusRepository.getLast(id),
                directorySelection, cronExpressionValidator, cronUtil);
        return Response.ok().entity(Utils.asJson(entity)).cacheControl(ccNoCache).build();
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @ReadOnlyAccessAllowed
    @Path("/connector/{connectorId}/syncstatus")
    public Response listSyncStatusForConnector(@PathParam("connectorId") int connectorId,
                                               @QueryParam("start") @DefaultValue("0") int startIndex,
                                               @QueryParam("count") @DefaultValue("10") int count,
                                               @Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException {
        privilegeChecker.checkPrivileges(request);
        // start and count default to 0 and 10 and are passed to the repository unchecked; for
        // example ?start=20&count=10 asks for ten entries beginning at index 20, each reduced to a
        // ReducedSyncStatus.
        return Response.ok().entity(Utils.asJson(syncStatusRepository.getAllForConnector(connectorId, startIndex, count).stream()
                .map(ReducedSyncStatus::new)
                .collect(Collectors.toList()))).cacheControl(ccNoCache).build();
    }

    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @ReadOnlyAccessAllowed
    @Path("/connector")
    public Response createConnector(String jsonString, @Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException, ConnectorFactoryNotAvailableException {
        privilegeChecker.checkPrivileges(request);
        // An unparsable body, a missing connectorClassName or an empty one all end in a 400 with
        // no body before any connector is created.
        CreateConnectorEntity createConnectorEntity = Utils.fromJson(jsonString, CreateConnectorEntity.class);
        if (createConnectorEntity == null || createConnectorEntity.connectorClassName == null || createConnectorEntity.connectorClassName.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).cacheControl(ccNoCache).build();
        } else {
            // The created Connector is serialized directly rather than wrapped in a
            // ConnectorEntity, and the response status is 201.
            Connector connector = connectorService.create(createConnectorEntity.connectorClassName);
            return Response.status(Response.Status.CREATED).entity(Utils.asJson(connector)).cacheControl(ccNoCache).build();
        }
    }

    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PUT
    @ReadOnlyAccessAllowed
    @Path("/connector/{id}")
    public Response configureConnector(@PathParam("id") int id, String json, @Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException, ConnectorFactoryNotAvailableException, ConnectorNotFoundException, ConfigurationFailedException {
        privilegeChecker.checkPrivileges(request);
        ConnectorConfigurationEntity configEntity = Utils.fromJson(json, ConnectorConfigurationEntity.class);
        // Unlike createConnector, the 400 here carries a small JSON message body.
        if (configEntity == null || configEntity.configurationJson == null || configEntity.configurationJson.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("{ \"message\" : \"configuration must not be null or empty\" }").cacheControl(ccNoCache).build();
        } else {
            // configure replaces the stored configuration; the returned entity is then rebuilt
            // with the writable-directory list, not the all-directories variant that getConnector
            // may choose.
            Connector connector = connectorService.configure(id, configEntity.configurationJson);
            return Response.ok().entity(Utils.asJson(new ConnectorEntity(connector, hostApplicationAttributeProvider.getHostApplicationAttributes(),
                    syncStatusRepository.getLast(id), connectorService.getWritableDirectoriesSelectionList(), cronExpressionValidator, cronUtil)))
                    .cacheControl(ccNoCache).build();
        }
    }

    @DELETE
    @Path("/connector/{id}")
    public Response deleteConnector(@PathParam("id") int id, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkPrivileges(request);
        // delete reports success as a boolean: true gives 204 with no body, false gives 404.
        if (connectorService.delete(id)) {
            return Response.noContent().build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
        }
    }


    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @ReadOnlyAccessAllowed
    @Path("/connector/{id}/sync")
    public Response startSync(@PathParam("id") int id, @Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException, ConnectorNotAvailableException, SyncAlreadyRunningException,
            ConfigurationFailedException, ConnectorFactoryNotAvailableException, ConnectorNotFoundException {
        privilegeChecker.checkPrivileges(request);
        // The status returned by sync is wrapped in a SyncStatusEntity; exceptions such as
        // SyncAlreadyRunningException propagate instead of producing a JSON body.
        var syncStatus = userSyncService.sync(id);
        return Response.ok().entity(Utils.asJson(new SyncStatusEntity(syncStatus))).cacheControl(ccNoCache).build();
    }

    @POST
    @ReadOnlyAccessAllowed
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/connector/{directoryId}/syncsingle/{identifier}")
    public Response syncSingle(@PathParam("directoryId") int directoryId, @PathParam("identifier") String identifier, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, ConfigurationFailedException, ConnectorNotFoundException, ConnectorNotAvailableException, ConnectorFactoryNotAvailableException {
        privilegeChecker.checkPrivileges(request);
        // The identifier path value is passed first, null second and the directoryId path value
        // third; the resulting AtlasUserResult is serialized as is.
        AtlasUserResult result = userSyncService.syncSingleUser(identifier, null, directoryId);
        return Response.ok().entity(Utils.asJson(result)).cacheControl(ccNoCache).build();
    }

    @POST
    @ReadOnlyAccessAllowed
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/next")
    public Response getNextSync(String jsonString) {
        // The body must carry a cron field; cronUtil computes the next run time as a long using
        // the shared validator.
        CronExpressionEntity cronEntity = Utils.fromJson(jsonString, CronExpressionEntity.class);
        long next = cronUtil.getNextScheduledSyncAsLong(cronEntity.cron, cronExpressionValidator);
        // The single numeric field is concatenated straight into a JSON string, e.g. next = 42
        // gives { "next": 42 }.
        return Response.ok().entity("{ \"next\": " + next + " }").cacheControl(ccNoCache).build();
    }
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @ReadOnlyAccessAllowed
    @Path("/syncstatus")
    public Response getAllSyncStatus(@Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException {
        privilegeChecker.checkPrivileges(request);
        // Returns every stored status in reduced form, with no paging, unlike
        // listSyncStatusForConnector.
        return Response.ok().entity(Utils.asJson(syncStatusRepository.getAll().stream()
                .map(ReducedSyncStatus::new)
                .collect(Collectors.toList())))
                .cacheControl(ccNoCache).build();
    }


    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @ReadOnlyAccessAllowed
    @Path("/syncstatus/{id}")
    public Response getSyncStatus(@PathParam("id") int id, @Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException {
        privilegeChecker.checkPrivileges(request);

        // An empty Optional means no status with this id exists, which maps to 404.
        Optional<? extends SyncStatus> statusOpt = syncStatusRepository.get(id);
        if (statusOpt.isPresent()) {
            return Response.ok().entity(Utils.asJson(new SyncStatusEntity(statusOpt.get()))).cacheControl(ccNoCache).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
        }
    }

    /**
     * Query defaults give the first ten results including successful ones; success=false passes
     * includeSuccess false to fetchResults.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @ReadOnlyAccessAllowed
    @Path("/syncstatus/{id}/results")
    public Response getAtlasUserResults(@QueryParam("success") @DefaultValue("true") boolean includeSuccess,
                                        @QueryParam("start") @DefaultValue("0") int startIndex,
                                        @QueryParam("count") @DefaultValue("10") int count,
                                        @PathParam("id") int id, @Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException {
        privilegeChecker.checkPrivileges(request);
        Optional<? extends SyncStatus> statusOpt = syncStatusRepository.get(id);
        if (statusOpt.isPresent()) {
            SyncStatus syncStatus = statusOpt.get();
            String warningMessage = null;
            // The result count is checked only when count is negative. For example count=-1 on a
            // status with 4500 results yields "Result list is limited to 3000 of 4500 results";
            // with 2000 results warningMessage stays null.
            if (count < 0) {
                int resultCount = statusOpt.get().getResultCount();
                if (resultCount > 3000) {
                    warningMessage = "Result list is limited to 3000 of " + resultCount + " results";
                }
            }
            // startIndex, count and includeSuccess are handed to the status object, which builds
            // the list itself.
            List<AtlasUserResult> resultList = syncStatus.fetchResults(startIndex, count, includeSuccess);
            // The entity bundles the status, its results, the optional warning and support
            // information generated for the status's connector with the flag set to true.
            SyncStatusEntity syncStatusWithResults = new SyncStatusEntity(syncStatus, resultList, warningMessage, supportInformationGenerator.generate(syncStatus.getConnectorId(), true));

            // Pretty printing uses a fresh ObjectMapper on each call; if Jackson throws for any
            // reason, the catch falls back to Utils.asJson, so the caller still gets 200 with the
            // same entity in compact form.
            try {
                ObjectWriter ow = new ObjectMapper().writerWithDefaultPrettyPrinter();
                return Response.ok().entity(ow.writeValueAsString(syncStatusWithResults))
                        .cacheControl(ccNoCache).build();
            } catch (Exception e) {
                return Response.ok().entity(Utils.asJson(syncStatusWithResults))
                        .cacheControl(ccNoCache).build();
            }

        } else {
            return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
        }
    }

    /**
     * Serves the result file of a status as a download; three distinct 404 cases, each with its
     * own plain-text message, cover a missing status, a status without a file path and an
     * unreadable file.
     */
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @GET
    @ReadOnlyAccessAllowed
    @Path("/syncstatus/{id}/resultfile")
    public Response getFile(@PathParam("id") int id, @Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException {
        privilegeChecker.checkPrivileges(request);
        Optional<? extends SyncStatus> statusOpt = syncStatusRepository.get(id);
        if (statusOpt.isPresent()) {
            SyncStatus syncStatus = statusOpt.get();
            String resultFilePath = syncStatus.getResultFilePath();
            // A status may have no result file at all, which is reported separately from an
            // unreadable one.
            if (resultFilePath == null) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity("No ResultFile in status")
                        .cacheControl(ccNoCache)
                        .build();
            }

            File file = new File(resultFilePath);
            // canRead is false both when the file does not exist and when the process may not read
            // it, so both cases end in the same 404.
            if (!file.canRead()) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity("Could not read "  + resultFilePath)
                        .cacheControl(ccNoCache)
                        .build();
            }
            // Only the file's base name goes into Content-Disposition, so the stored directory
            // path is not sent to the client; this success response carries no cache header.
            return Response.ok(file, MediaType.APPLICATION_OCTET_STREAM)
                    .header("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"")
                    .build();
        } else {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity("Status not found")
                    .cacheControl(ccNoCache)
                    .build();
        }
    }

    @DELETE
    @ReadOnlyAccessAllowed
    @Path("/syncstatus/{id}")
    public Response deleteSynncStatus(@PathParam("id") int id, @Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException {
        privilegeChecker.checkPrivileges(request);
        // The repository reports through its boolean whether a status with this id was removed:
        // true gives 204, false gives 404.
        if (syncStatusRepository.delete(id)) {
            return Response.noContent().cacheControl(ccNoCache).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
        }
    }

    @POST
    @ReadOnlyAccessAllowed
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/syncstatus/{id}/cancel")
    public Response cancelSync(@PathParam("id") int id, @Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException {
        privilegeChecker.checkPrivileges(request);
        Optional<? extends SyncStatus> statusOpt = syncStatusRepository.get(id);
        if (statusOpt.isPresent()) {
            SyncStatus status = statusOpt.get();
            // Only a RUNNING status is moved to CANCELLING; any other status, including one
            // already CANCELLING, is returned unchanged with 200.
            if (status.getStatus() == SyncStatus.Status.RUNNING) {
                status.setStatus(SyncStatus.Status.CANCELLING);
            }
            return Response.ok().entity(Utils.asJson(new SyncStatusEntity(status))).cacheControl(ccNoCache).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
        }
    }

    @DELETE
    @ReadOnlyAccessAllowed
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/syncstatus/cleanup/{olderThan}")
    public Response cleanup(@PathParam("olderThan") long olderThan, @Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException {
        privilegeChecker.checkPrivileges(request);
        // olderThan is passed to the repository as a long, and the number it returns is wrapped in
        // a CountEntity.
        return Response.ok()
                .entity(Utils.asJson(new CountEntity(syncStatusRepository.cleanup(olderThan))))
                .cacheControl(ccNoCache)
                .build();
    }

    @DELETE
    @ReadOnlyAccessAllowed
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/syncstatus/cleanuplegacy/{olderThan}")
    public Response cleanupLegacy(@PathParam("olderThan") long olderThan, @Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException {
        privilegeChecker.checkPrivileges(request);
        // Same flow as cleanup but delegates to cleanupLegacy, returning that method's count.
        return Response.ok()
                .entity(Utils.asJson(new CountEntity(syncStatusRepository.cleanupLegacy(olderThan))))
                .cacheControl(ccNoCache)
                .build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/orphaneddirectory")
    public Response listOrphanedDirectories(@Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException {
        privilegeChecker.checkPrivileges(request);
        // The orphaned-directory list from connectorService is serialized as the response body
        // directly through Response.ok.
        return Response.ok(Utils.asJson(connectorService.getOrphanedDirectories()))
                .cacheControl(ccNoCache)
                .build();
    }

    @DELETE
    @ReadOnlyAccessAllowed
    @Path("/orphaneddirectory/{id}")
    public Response deleteOrphanedDirectory(@PathParam("id") int id,
                                            @Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException {
        privilegeChecker.checkPrivileges(request);
        // Each checked failure maps to its own status: InvalidOperationException to 400 with its
        // message, DirectoryNotFoundException to 404, and AtlasUserOperationFailedException to 500
        // with the exception object as entity.
        try {
            connectorService.deleteOrphanedDirectory(id);
            return Response.noContent().cacheControl(ccNoCache).build();
        } catch (InvalidOperationException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).cacheControl(ccNoCache).build();
        } catch (DirectoryNotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
        } catch (AtlasUserOperationFailedException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e).cacheControl(ccNoCache).build();
        }
    }

    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @ReadOnlyAccessAllowed
    @Path("/testtransformations")
    public Response testTransformations(String jsonString, @Context HttpServletRequest request) {
        // Privilege failure is turned into a 403 here rather than propagated, since this method
        // declares no checked exceptions.
        try {
            privilegeChecker.checkPrivileges(request);
        } catch (InsufficientUserPrivilegeException e) {
            return Response.status(Response.Status.FORBIDDEN).cacheControl(ccNoCache).build();
        }
        TransformationsAndTestValue transformationsAndTestValue = Utils.fromJson(jsonString, TransformationsAndTestValue.class);

        // All transformations are validated before any is applied; when validation fails, the
        // check result itself is returned with 200, so callers tell errors from results by the
        // content of the body.
        RegexAndReplacementResult checkResult = RegexAndReplacement.checkValid(transformationsAndTestValue.transformations);
        if (checkResult.isOk()) {
            // The transformations are applied to the test value only after the check passed, and
            // the outcome is serialized as the response.
            RegexAndReplacementResult result = RegexAndReplacement.apply(transformationsAndTestValue.testValue, transformationsAndTestValue.transformations);
            return Response.ok().entity(Utils.asJson(result)).cacheControl(ccNoCache).build();
        } else {
            return Response.ok().entity(Utils.asJson(checkResult)).cacheControl(ccNoCache).build();
        }
    }

}
