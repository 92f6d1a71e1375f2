/*
 * Reports a DirectoryNotFoundException as 404 Not Found, putting an ExceptionEntity of the
 * exception, passed through JSONUtil.asJson, into the body.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.ExceptionEntity;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class DirectoryNotFoundExceptionMapper implements ExceptionMapper<DirectoryNotFoundException> {

    @Override
    public Response toResponse(DirectoryNotFoundException e) {
        // Clients get the same 404 as for missing connectors or connector factories; only the body
        // tells these cases apart.
        return Response.status(Response.Status.NOT_FOUND).entity(JSONUtil.asJson(new ExceptionEntity(e))).build();
    }
}
