/*
 * Exposes directory management over REST under the /directory path, passing each request on to the
 * injected DirectoryAdapter to list, read, create, update and delete directories. Every endpoint
 * first hands the servlet request to the PrivilegeChecker and reaches the adapter only if no
 * InsufficientUserPrivilegeException is thrown. Every response, including 404, 304 and 204,
 * carries the shared no-cache header, so clients and proxies never reuse stale directory data.
 * Exceptions from the adapter are declared on the methods and propagate out of them rather than
 * being turned into responses here.
 */
package de.priritor.usersync.rest;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.usersync.rest.entities.ExtendedDirectoryEntity;

import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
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

/**
 * REST API for Directory management.
 */
@Named("directoryRestResource")
@Path ("/directory")
public class DirectoryRestResource {
    // Built once from the header string and shared by all responses; it forbids caching and
    // storing results that change whenever a directory is created, updated or deleted.
    private static CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");

    private final DirectoryAdapter directoryAdapter;
    private final PrivilegeChecker privilegeChecker;

    /**
     * Construct a new DirectoryRestResource.
     *
     * @param directoryAdapter {@link DirectoryAdapter}
     * @param privilegeChecker {@link PrivilegeChecker}
     */
    @Inject
    public DirectoryRestResource(final DirectoryAdapter directoryAdapter, final PrivilegeChecker privilegeChecker) {
        this.directoryAdapter = directoryAdapter;
        this.privilegeChecker = privilegeChecker;
    }

    // Returns the adapter's list of all directories unwrapped, whereas the single and writable
    // lookups wrap their results in ExtendedDirectoryEntity.
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getDirectories(@Context HttpServletRequest request)
    throws InsufficientUserPrivilegeException {
        privilegeChecker.checkPrivileges(request);

        return Response.ok().entity(directoryAdapter.getDirectories()).
            cacheControl(ccNoCache).build();
    }

    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/atlasuser")
    public Response getAtlasUserDirectories(@Context HttpServletRequest request)
    throws InsufficientUserPrivilegeException {
        privilegeChecker.checkPrivileges(request);

        return Response.ok().entity(directoryAdapter.getAtlasUserDirectories()).
            cacheControl(ccNoCache).build();
    }

    // Each writable directory is wrapped in an ExtendedDirectoryEntity before serialization.
    // JAX-RS matching prefers the literal /writable segment over the /{id} template, so this
    // request never reaches getDirectory.
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/writable")
    public Response getWritableAtlasUserDirectories(@Context HttpServletRequest request)
    throws InsufficientUserPrivilegeException {
        privilegeChecker.checkPrivileges(request);

        return Response.ok().entity(
                directoryAdapter.getWritableDirectories().stream().
                    map(ExtendedDirectoryEntity::new).collect(Collectors.toList())).
            cacheControl(ccNoCache).build();
    }

    // A null result from the adapter becomes a 404. A path segment that is not a valid long never
    // reaches this method, because JAX-RS answers a failed path parameter conversion with 404.
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{id}")
    public Response getDirectory(@PathParam("id") final long id, @Context HttpServletRequest request)
    throws InsufficientUserPrivilegeException {
        privilegeChecker.checkPrivileges(request);

        AtlasUserDirectory directoryEntity = directoryAdapter.get(id);
        if (directoryEntity == null) {
            return Response.status(Response.Status.NOT_FOUND).
                cacheControl(ccNoCache).
                build();
        }

        return Response.ok().entity(new ExtendedDirectoryEntity(directoryEntity)).
            cacheControl(ccNoCache).build();
    }

    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response create(final AtlasUserDirectory directoryEntity, @Context HttpServletRequest request)
    throws InsufficientUserPrivilegeException, DirectoryNameExistsAlreadyException {
        privilegeChecker.checkPrivileges(request);

        // The body is whatever the adapter returns for the new directory; a duplicate name
        // surfaces through the declared DirectoryNameExistsAlreadyException.
        return Response.ok().entity(directoryAdapter.create(directoryEntity)).
            cacheControl(ccNoCache).build();
    }

    @PUT
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{id}")
    public Response update(@PathParam("id") long id, final AtlasUserDirectory directoryEntity, @Context HttpServletRequest request)
    throws InsufficientUserPrivilegeException, DirectoryNotFoundException, InvalidOperationException, DirectoryNameExistsAlreadyException {
        privilegeChecker.checkPrivileges(request);

        // Compares the stored directory with the request body. If name and description are
        // unchanged, the method returns 304 without calling update. Objects.equals treats two
        // nulls as equal, so a null description on both sides counts as unchanged.
        AtlasUserDirectory old = directoryAdapter.get(id);
        if (old == null) {
            return Response.status(Response.Status.NOT_FOUND).
                cacheControl(ccNoCache).
                build();
        } else if (Objects.equals(old.getName(), directoryEntity.getName()) && Objects.equals(old.getDescription(), directoryEntity.getDescription())) {
            return Response.status(Response.Status.NOT_MODIFIED).
                cacheControl(ccNoCache).
                build();
        }

        // The body is copied through the builder with its id replaced by the stored directory's
        // id, so an id in the JSON cannot redirect the update. For PUT /directory/5 with a body id
        // of 9, the adapter receives the id of the directory found for 5.
        AtlasUserDirectory toUpdate = AtlasUserDirectory.builder(directoryEntity).id(old.getId()).build();
        return Response.ok().entity(directoryAdapter.update(toUpdate)).
            cacheControl(ccNoCache).build();
    }

    @DELETE
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{id}")
    public Response delete(@PathParam("id") final long id, @Context HttpServletRequest request)
    throws InsufficientUserPrivilegeException, DirectoryNotFoundException, InvalidOperationException, AtlasUserOperationFailedException {
        privilegeChecker.checkPrivileges(request);

        // Success is 204 with no body. A missing directory or a refused delete surfaces as the
        // adapter's declared exceptions, not as the 404 response that get and update return.
        directoryAdapter.delete(id);
        return Response.noContent().cacheControl(ccNoCache).build();
    }
}
