/*
 * Maps a DirectoryNameExistsAlreadyException from a JAX-RS resource to an HTTP response. The
 * mapper class name puts the words in a different order from the exception type it handles.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.usersync.rest.entities.ExceptionEntity;
import de.priritor.usersync.util.Utils;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class DirectoryNameAlreadyExistsExceptionMapper implements ExceptionMapper<DirectoryNameExistsAlreadyException> {
    @Override
    public Response toResponse(final DirectoryNameExistsAlreadyException e) {
        // Status 409 Conflict, with the wrapped exception passed through Utils.asJson as the body.
        return Response.status(Response.Status.CONFLICT).entity(Utils.asJson(new ExceptionEntity(e))).build();
    }
}
