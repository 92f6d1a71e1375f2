/*
 * Answers a DirectoryNameExistsAlreadyException with 409 Conflict, the body being JSONUtil.asJson
 * of an ExceptionEntity built from the exception.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.ExceptionEntity;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class DirectoryNameAlreadyExistsExceptionMapper implements ExceptionMapper<DirectoryNameExistsAlreadyException> {

    @Override
    public Response toResponse(DirectoryNameExistsAlreadyException e) {
        // 409 ties the failure to the server's current state, an existing directory name, rather
        // than to a malformed request.
        return Response.status(Response.Status.CONFLICT).entity(JSONUtil.asJson(new ExceptionEntity(e))).build();
    }
}
