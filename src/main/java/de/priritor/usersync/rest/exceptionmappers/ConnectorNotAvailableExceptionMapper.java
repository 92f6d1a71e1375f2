/*
 * Turns a ConnectorNotAvailableException into a 404 Not Found response carrying the exception
 * wrapped in an ExceptionEntity and passed through JSONUtil.asJson.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.exception.ConnectorNotAvailableException;
import de.priritor.reconfigure.ExceptionEntity;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ConnectorNotAvailableExceptionMapper implements ExceptionMapper<ConnectorNotAvailableException> {

    @Override
    public Response toResponse(ConnectorNotAvailableException e) {
        return Response.status(Response.Status.NOT_FOUND).entity(JSONUtil.asJson(new ExceptionEntity(e))).build();
    }
}
