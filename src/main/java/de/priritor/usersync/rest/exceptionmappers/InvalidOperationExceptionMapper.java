/*
 * Maps an InvalidOperationException to 400 Bad Request, wrapping the exception in an
 * ExceptionEntity and passing it through JSONUtil.asJson for the body.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.ExceptionEntity;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class InvalidOperationExceptionMapper implements ExceptionMapper<InvalidOperationException> {

    @Override
    public Response toResponse(InvalidOperationException e) {
        // The JSON-deserialization and operation-failure mappers also return 400, so callers must
        // read the body to tell these errors apart.
        return Response.status(Response.Status.BAD_REQUEST).entity(JSONUtil.asJson(new ExceptionEntity(e))).build();
    }
}
