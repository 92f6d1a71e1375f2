/*
 * Turns a ScimExceptionWrapper thrown by a SCIM endpoint into a SCIM error response, after
 * recording the failure on the sync status the wrapper refers to. The HTTP status, detail and
 * scimType come from the wrapped ScimException's error object and are rendered by
 * ScimErrorResponseBuilder. Not-found errors are logged only at debug level; all other errors are
 * logged at error level with the stack trace.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.ErrorResponse;

import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.builtin.scim.exception.ScimExceptionWrapper;
import de.priritor.usersync.impl.SyncStatusAoProxy;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Provider
@Component
public class ScimExceptionMapper implements ExceptionMapper<ScimExceptionWrapper> {
    private static final Logger logger = LoggerFactory.getLogger(ScimExceptionMapper.class);

    /**
     * Looks up the sync status whose id the wrapper carries, so the failure can be recorded on it.
     */
    private final SyncStatusRepository syncStatusRepository;


    @Autowired
    public ScimExceptionMapper(@Nonnull SyncStatusRepository syncStatusRepository) {
        this.syncStatusRepository = syncStatusRepository;
    }


    @Nonnull
    @Override
    public Response toResponse(@Nonnull ScimExceptionWrapper e) {
        ScimException scimException = e.getScimException();
        // One text is built here and used twice: as the message on the sync status and as the log
        // line.
        String errorMessage =
                "SCIM request failed: " + scimException.getMessage() + ", errorType: " + JSONUtil.asJson(scimException.getScimError());

        // update sync status
        Optional<Integer> syncStatusId = e.getSyncStatusId();
        if (syncStatusId.isPresent()) {
            // If the id is present but the repository has no matching entry, the status update is
            // skipped and the error response is still built.
            Optional<SyncStatusAoProxy> optionalSyncStatusAoProxy = this.syncStatusRepository.get(syncStatusId.get());
            if (optionalSyncStatusAoProxy.isPresent()) {
                SyncStatusAoProxy syncStatusAoProxy = optionalSyncStatusAoProxy.get();
                // The failure is recorded as PARTIALLY_FAILED. The error message is attached to
                // the status only while debug logging is on.
                syncStatusAoProxy.setSyncStatusResult(SyncStatus.Result.PARTIALLY_FAILED);
                if (logger.isDebugEnabled()) {
                    syncStatusAoProxy.addMessage(errorMessage);
                }
            }
        }

        ErrorResponse scimError = scimException.getScimError();
        // The HTTP status and the error body's status both come from the SCIM error object, for
        // example 404 for a not-found error.
        ScimErrorResponseBuilder builder = new ScimErrorResponseBuilder().status(scimError.getStatus().intValue())
                                                                         .detail(scimException.getMessage());
        // A null or empty scimType is left out of the body rather than sent as an empty field.
        if (!StringUtil.isNullOrEmpty(scimError.getScimType())) {
            builder.scimType(scimError.getScimType());
        }

        // create deep exception stack trace if not 404
        if (scimException instanceof ResourceNotFoundException) {
            if (logger.isDebugEnabled()) {
                logger.debug(errorMessage, e);
            }
        }
        else {
            if (logger.isErrorEnabled()) {
                logger.error(errorMessage, e);
            }
        }

        return builder.build();
    }
}
