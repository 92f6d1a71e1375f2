/*
 * Copies an AtlasUserResult into public fields for JSON output, turning each empty optional into
 * null so that the NON_NULL rule drops it from the output. Enum values become their constant
 * names.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonAutoDetect
public class AtlasUserResultEntity {
    public ExceptionInfo exceptionInfo;

    public AtlasUser resultingUser;

    public AtlasUser initialUser;

    public AtlasUser inputUser;

    public String operation;

    public String modified;

    public List<String> messages;

    public String errorType;

    public String success;

    public AtlasUserResultEntity removeFromOtherResult;

    public AtlasUserResultEntity(AtlasUserResult result) {
        this.operation = result.getOperation().isPresent() ? result.getOperation().get().name() : null;
        this.resultingUser = result.getResultingUser().orElse(null);
        this.initialUser = result.getInitialUser().orElse(null);
        this.inputUser = result.getInputUser().orElse(null);
        // success and modified are never null, being the text true or false, so they appear in the
        // output even when every optional part is absent.
        this.success = String.valueOf(result.isSuccess());
        this.modified = String.valueOf(result.isModified());
        this.exceptionInfo = result.getExceptionInfo().orElse(null);
        this.messages = result.getMessages().orElse(null);
        this.errorType = result.getErrorType().isPresent() ? result.getErrorType().get().name() : null;
        // A nested result is converted by calling this constructor again, so a chain of results
        // becomes nested objects as deep as the chain goes.
        this.removeFromOtherResult = result.getRemoveInOtherResult().isPresent() ?
                new AtlasUserResultEntity(result.getRemoveInOtherResult().get()) :
                null;

    }
}
