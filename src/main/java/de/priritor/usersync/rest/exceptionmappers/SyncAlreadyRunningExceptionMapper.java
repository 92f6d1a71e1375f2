/*
 * Returns 409 Conflict for a SyncAlreadyRunningException, with an ExceptionEntity of the exception
 * rendered by JSONUtil.asJson as the body.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.exception.SyncAlreadyRunningException;
import de.priritor.reconfigure.ExceptionEntity;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class SyncAlreadyRunningExceptionMapper implements ExceptionMapper<SyncAlreadyRunningException> {

    @Override
    public Response toResponse(SyncAlreadyRunningException e) {
        // 409 ties the refusal to current server state, a sync already running, rather than to the
        // content of the request.
        return Response.status(Response.Status.CONFLICT).entity(JSONUtil.asJson(new ExceptionEntity(e))).build();
    }
}
