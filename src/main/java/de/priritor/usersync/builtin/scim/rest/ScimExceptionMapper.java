/*
 * A JAX-RS provider that turns each ScimException thrown by the resources into a SCIM error
 * response. It takes the status and optional scimType from the exception's ErrorResponse and uses
 * the exception message as the detail. ResourceNotFoundException is logged at debug level; every
 * other SCIM exception is logged at error level, together with its serialized error and stack
 * trace.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.ErrorResponse;

import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class ScimExceptionMapper implements ExceptionMapper<ScimException> {
    private static final Logger logger = LoggerFactory.getLogger(ScimExceptionMapper.class);

    @Override
    public Response toResponse(ScimException e) {
        // The status and scimType are taken from the exception's own ErrorResponse, so each
        // exception subtype sets its own HTTP status.
        ErrorResponse scimError = e.getScimError();

        ScimErrorResponseBuilder builder = new ScimErrorResponseBuilder()
                .status(scimError.getStatus().intValue()).detail(e.getMessage());

        // A scimType is added only when it is non-empty. Errors built with a null type, such as
        // the ServerErrorException instances in the resources, leave it out.
        if( ! StringUtil.isNullOrEmpty(scimError.getScimType())) {
            builder.scimType(scimError.getScimType());
        }

        if (e instanceof ResourceNotFoundException) {
            // Not-found errors are only logged on debug level
            if (logger.isDebugEnabled()) {
                logger.debug("SCIM request failed: " + e.getMessage() + ", errorType: " +
                        JSONUtil.asJson(e.getScimError()), e);
            }
        } else {
            // All other errors are logged on error level
            if (logger.isErrorEnabled()) {
                // The level checks let the message concatenation and JSON serialization be skipped
                // when that log level is disabled.
                logger.error("SCIM request failed: " + e.getMessage() + ", errorType: " +
                        JSONUtil.asJson(e.getScimError()), e);
            }
        }

        // The response is built the same way whichever log branch ran, so logging never changes
        // what the client receives.
        return builder.build();
    }
}
