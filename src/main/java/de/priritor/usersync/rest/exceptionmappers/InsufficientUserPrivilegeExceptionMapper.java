/*
 * Converts an InsufficientUserPrivilegeException into 403 Forbidden, with JSONUtil.asJson of an
 * ExceptionEntity wrapping the exception as the body.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.ExceptionEntity;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * JAX-RS selects this mapper by the exception type in its ExceptionMapper type parameter, so no
 * code calls it directly.
 */
@Provider
public class InsufficientUserPrivilegeExceptionMapper implements ExceptionMapper<InsufficientUserPrivilegeException> {

    @Override
    public Response toResponse(InsufficientUserPrivilegeException e) {
        return Response.status(Response.Status.FORBIDDEN).entity(JSONUtil.asJson(new ExceptionEntity(e))).build();
    }
}
