/*
 * Turns an AtlasUserResult into a flat object for JSON output. The constructor does all the work:
 * it unwraps each Optional of the result to a plain value or null, and the class-level NON_NULL
 * rule then leaves those null members out of the JSON. The getters only hand back the stored
 * values.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.util.UserSyncUtils;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect
public class AtlasUserResultEntity
{
    private final ExceptionInfo exceptionInfo;
    private final AtlasUser resultingUser;
    private final AtlasUser initialUser;
    /**
     * Like the other AtlasUser fields, this is null when the result holds no such user, so it is
     * then left out of the JSON.
     */
    private final AtlasUser inputUser; // User that resulted in initialUser (if any)
    private final String operation;
    private final String modified;
    private final List<String> messages;
    private final String errorType;
    /**
     * Held as the text "true" or "false" rather than a boolean, so clients get a string; the same
     * holds for modified.
     */
    private final String success;
    /**
     * A nested entity of the same type, so this forms a chain that is as deep as the result's own
     * chain of remove results.
     */
    private final AtlasUserResultEntity removeFromOtherResult;

    public AtlasUserResultEntity(AtlasUserResult result)
    {
        this.operation = result.getOperation().name();
        this.resultingUser = result.getResultingUser().orElse(null);
        this.initialUser = result.getInitialUser().orElse(null);
        this.inputUser = result.getInputUser().orElse(null);
        // Success is worked out by UserSyncUtils from the whole result instead of being read from
        // a single flag of the result.
        this.success = String.valueOf(UserSyncUtils.checkSuccess(result));
        this.modified = String.valueOf(result.isModified());
        this.exceptionInfo = result.getExceptionInfo().orElse(null);
        this.messages = result.getMessages().orElse(null);
        this.errorType = result.getErrorType().name();
        // Each linked result is wrapped by calling this same constructor on it; an empty Optional
        // ends the chain with null.
        this.removeFromOtherResult = result.getRemoveInOtherResult().map(AtlasUserResultEntity::new).orElse(null);
    }

    public ExceptionInfo getExceptionInfo()
    {
        return exceptionInfo;
    }

    public AtlasUser getResultingUser()
    {
        return resultingUser;
    }

    public AtlasUser getInitialUser()
    {
        return initialUser;
    }

    public AtlasUser getInputUser()
    {
        return inputUser;
    }

    public String getOperation()
    {
        return operation;
    }

    public String getModified()
    {
        return modified;
    }

    public List<String> getMessages()
    {
        return messages;
    }

    public String getErrorType()
    {
        return errorType;
    }

    public String getSuccess()
    {
        return success;
    }

    public AtlasUserResultEntity getRemoveFromOtherResult()
    {
        return removeFromOtherResult;
    }
}
