/*
 * Maps an AtlasUserOperationFailedException to 400 Bad Request, returning JSONUtil.asJson of an
 * ExceptionEntity holding the exception as the body.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.ExceptionEntity;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class OperationFailedExceptionMapper implements ExceptionMapper<AtlasUserOperationFailedException> {

    @Override
    public Response toResponse(AtlasUserOperationFailedException e) {
        // A failed operation is reported here as a client error, not as a 5xx server error.
        return Response.status(Response.Status.BAD_REQUEST).entity(JSONUtil.asJson(new ExceptionEntity(e))).build();
    }
}
