/*
 * Maps a ConnectorFactoryNotAvailableException that escapes a JAX-RS resource to an HTTP response.
 * The @Provider annotation lets the runtime register it.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.usersync.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.rest.entities.ExceptionEntity;
import de.priritor.usersync.util.Utils;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ConnectorFactoryNotAvailableExceptionMapper implements ExceptionMapper<ConnectorFactoryNotAvailableException> {
    @Override
    public Response toResponse(final ConnectorFactoryNotAvailableException e) {
        // Status 404 Not Found, with a body built by passing an ExceptionEntity that wraps the
        // exception through Utils.asJson.
        return Response.status(Response.Status.NOT_FOUND).entity(Utils.asJson(new ExceptionEntity(e))).build();
    }
}
