/*
 * Sends 400 Bad Request when JSONUtil's nested JsonDeserializationFailedException escapes a
 * resource, with the body built from an ExceptionEntity of that exception.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.ExceptionEntity;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * The mapped type is nested inside JSONUtil, so no separate exception import is needed.
 */
@Provider
public class JsonDeserializationFailedExceptionMapper implements ExceptionMapper<JSONUtil.JsonDeserializationFailedException> {

    @Override
    public Response toResponse(JSONUtil.JsonDeserializationFailedException e) {
        return Response.status(Response.Status.BAD_REQUEST).entity(JSONUtil.asJson(new ExceptionEntity(e))).build();
    }
}
