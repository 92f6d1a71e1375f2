/*
 * Maps a ConnectorFactoryNotAvailableException thrown from a JAX-RS resource to a 404 Not Found
 * reply, with an ExceptionEntity of the exception rendered by JSONUtil.asJson as the body.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.reconfigure.ExceptionEntity;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ConnectorFactoryNotAvailableExceptionMapper implements ExceptionMapper<ConnectorFactoryNotAvailableException> {

    @Override
    public Response toResponse(ConnectorFactoryNotAvailableException e) {
        // Only status and entity are set on the builder; no headers such as a content type are
        // added here.
        return Response.status(Response.Status.NOT_FOUND).entity(JSONUtil.asJson(new ExceptionEntity(e))).build();
    }
}
