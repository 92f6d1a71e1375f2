/*
 * Exposes JSON endpoints under /directory to list, read, create, update and delete user
 * directories, plus endpoints that copy a directory under a new name and rename one from a raw
 * JSON body. Every endpoint runs the sysadmin privilege check before touching the directory
 * adapter; the adapter does the storage work while this class picks the status codes. Reads and
 * plain writes return the adapter's results as JSON with no-cache headers. The copy and rename
 * endpoints instead answer with a DirectorySelection built from the connector service's full
 * directory list. Create, update and delete pass the adapter's checked exceptions on to the
 * framework, whereas rename turns them into error responses itself.
 */
package de.priritor.usersync.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.AtlasUserDirectoryBuilder;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.rest.entities.CreateDirectoryResult;
import de.priritor.usersync.rest.entities.DirectorySelection;
import de.priritor.usersync.rest.entities.ExtendedDirectoryEntity;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import java.util.Objects;
import java.util.stream.Collectors;

@Named("directoryRestResource")
@Path("/directory")
public class DirectoryRestResource {

    /**
     * Applied to the successful reads and writes so directory data is fetched afresh on every
     * request.
     */
    private static final CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");

    private final DirectoryAdapter directoryAdapter;
    private final PrivilegeChecker privilegeChecker;

    private final ConnectorService connectorService;

    @Inject
    public DirectoryRestResource(final DirectoryAdapter directoryAdapter,
                                 final PrivilegeChecker privilegeChecker,
                                 final ConnectorService connectorService) {
        this.directoryAdapter = directoryAdapter;
        this.privilegeChecker = privilegeChecker;
        this.connectorService = connectorService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDirectories(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        // The adapter's directory objects are serialised as they come, without the
        // ExtendedDirectoryEntity wrapper used by the single-directory and writable endpoints.
        return Response.ok().entity(JSONUtil.asJson(directoryAdapter.getDirectories())).cacheControl(ccNoCache).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/atlasuser")
    public Response getAtlasUserDirectories(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        return Response.ok().entity(JSONUtil.asJson(directoryAdapter.getAtlasUserDirectories())).cacheControl(ccNoCache).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/writable")
    public Response getWritableAtlasUserDirectories(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        // Each writable directory is wrapped in ExtendedDirectoryEntity before serialisation, the
        // same shape getDirectory returns for one directory.
        return Response.ok().entity(JSONUtil.asJson(directoryAdapter.getWritableDirectories().stream().map(ExtendedDirectoryEntity::new).collect(Collectors.toList())))
                .cacheControl(ccNoCache).build();

    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public Response getDirectory(@PathParam("id") long id, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        AtlasUserDirectory directoryEntity = directoryAdapter.get(id);
        // An unknown id gives 404 with an empty body.
        if (directoryEntity == null) {
            return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
        }
        return Response.ok().entity(JSONUtil.asJson(new ExtendedDirectoryEntity(directoryEntity))).cacheControl(ccNoCache).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(AtlasUserDirectory directoryEntity, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, DirectoryNameExistsAlreadyException  {
        privilegeChecker.checkSysAdmin(request);
        // The body goes to the adapter unchanged; a clash of names surfaces as
        // DirectoryNameExistsAlreadyException, which is declared and passed on to the framework.
        return Response.ok().entity(JSONUtil.asJson(directoryAdapter.create(directoryEntity))).cacheControl(ccNoCache).build();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public Response update(@PathParam("id") long id, AtlasUserDirectory directoryEntity, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException,
            DirectoryNotFoundException, InvalidOperationException, DirectoryNameExistsAlreadyException {
        privilegeChecker.checkSysAdmin(request);

        // Existence is checked here, so an unknown id gives 404 without the adapter's update being
        // called.
        AtlasUserDirectory existing = directoryAdapter.get(id);
        if (existing == null) {
            return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
        }
        // Name and description unchanged: nothing to update
        if (Objects.equals(existing.getName(), directoryEntity.getName()) && Objects.equals(existing.getDescription(), directoryEntity.getDescription())) {
            // A 304 carries no body, and since only name and description are compared, a body that
            // differs only in other fields is answered the same way.
            return Response.status(Response.Status.NOT_MODIFIED).cacheControl(ccNoCache).build();
        }
        // Every field is taken from the request body but the id is forced to the stored
        // directory's id; for example PUT /directory/4 with id 9 in the body updates directory 4.
        AtlasUserDirectory toUpdate = AtlasUserDirectory.builder(directoryEntity).id(existing.getId()).build();
        return Response.ok().entity(JSONUtil.asJson(directoryAdapter.update(toUpdate))).cacheControl(ccNoCache).build();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public Response delete(@PathParam("id") long id, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException,
            DirectoryNotFoundException, InvalidOperationException, AtlasUserOperationFailedException {
        privilegeChecker.checkSysAdmin(request);
        // Any failure of the adapter leaves as one of the declared exceptions; on success the
        // answer is 204 with no body.
        directoryAdapter.delete(id);
        return Response.noContent().cacheControl(ccNoCache).build();
    }

    @POST
    @Path("/createNewDirectoryBasedOnOther/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response createNewDirectoryBasedOnOther(@PathParam("id") long id, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, DirectoryNameExistsAlreadyException, InvalidOperationException {
        privilegeChecker.checkSysAdmin(request);
        // A missing source directory is not an error: the copy then starts from the name "new
        // Directory" and an empty description.
        final AtlasUserDirectory res = directoryAdapter.get(id);
        String directoryName = "new Directory";
        String directoryDescription = "";
        if (res != null) {
            directoryName = res.getName();
            directoryDescription = res.getDescription();
        }
        // The base name passes through connectorService.makeDirectoryNameUnique before creation,
        // and the new directory takes only name and description from the source.
        final String newName = connectorService.makeDirectoryNameUnique(directoryName);
        final String newDescription = directoryDescription;
        AtlasUserDirectory createdDirectory = directoryAdapter.create(AtlasUserDirectory.builder().name(newName).description(newDescription).build());
        // The response pairs the new directory's id with a DirectorySelection over all
        // directories, passing false as the second argument.
        final CreateDirectoryResult createDirectoryResult = new CreateDirectoryResult(createdDirectory.getId(), new DirectorySelection(connectorService.getAllDirectories(), false));
        return Response.ok().entity(JSONUtil.asJson(createDirectoryResult)).cacheControl(ccNoCache).build();
    }

    @POST
    @Path("/rename/{id}")
    public Response renameDirectory(@PathParam("id") long id, @Nonnull String body, @Context @Nonnull HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        AtlasUserDirectory existingDirectory = directoryAdapter.get(id);
        // This check comes before parsing, so an unknown id is answered with 404 without the body
        // being read.
        if (existingDirectory == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        RenameDirectoryEntity renameData = JSONUtil.fromJson(body, RenameDirectoryEntity.class);
        String newName = renameData.getNewName();
        // A null, empty or whitespace-only new name skips the whole block and falls through to the
        // 400 at the end, with no update made.
        if (newName != null && !newName.trim().isEmpty()) {
            String existingName = existingDirectory.getName();
            String existingDescription = existingDirectory.getDescription();
            String newDescription = renameData.getNewDescription();

            // Nothing to be updated? Just return with success without changing anything
            if (newName.equals(existingName) && (newDescription == null || newDescription.equals(existingDescription))) {
                return Response.ok().entity(JSONUtil.asJson(new DirectorySelection(connectorService.getAllDirectories(), false))).cacheControl(ccNoCache).build();
            }
            // The rebuilt directory carries only id, name and description, unlike update, which
            // copies the whole request body.
            AtlasUserDirectoryBuilder directoryBuilder = AtlasUserDirectory.builder().id(existingDirectory.getId()).name(newName);
            // Example: existing description "old" and newDescription "   " keep "old"; because "
            // " differs from "old", the no-op check above did not return, so the update still runs
            // with the new name.
            if (newDescription != null && !newDescription.trim().isEmpty()) {
                directoryBuilder.description(newDescription);
            } else {
                directoryBuilder.description(existingDescription);
            }
            AtlasUserDirectory directoryToUpdate = directoryBuilder.build();
            try {
                directoryAdapter.update(directoryToUpdate);
            } catch (DirectoryNotFoundException | InvalidOperationException e) {
                return Response.serverError().entity(JSONUtil.asJson(e.getMessage())).build();
            } catch (DirectoryNameExistsAlreadyException e) {
                return Response.status(Response.Status.BAD_REQUEST).entity(JSONUtil.asJson("Directory name is already in use")).build();
            }
            // Return all directories, not only the atlasUser ones
            return Response.ok().entity(JSONUtil.asJson(new DirectorySelection(connectorService.getAllDirectories(), false))).cacheControl(ccNoCache).build();
        }
        return Response.status(Response.Status.BAD_REQUEST).entity(JSONUtil.asJson("New name must be set")).build();
    }

    /**
     * Body of the rename endpoint; both keys are optional, and Jackson builds the object through
     * the annotated constructor, passing null for any key that is absent.
     */
    public static class RenameDirectoryEntity {
        @Nullable
        private final String newName;
        @Nullable
        private final String newDescription;

        @JsonCreator
        public RenameDirectoryEntity(@Nullable @JsonProperty("newName") String newName, @Nullable @JsonProperty("newDescription") String newDescription) {
            this.newName = newName;
            this.newDescription = newDescription;
        }

        @Nullable
        public String getNewName() {
            return newName;
        }

        @Nullable
        public String getNewDescription() {
            return newDescription;
        }
    }

}
