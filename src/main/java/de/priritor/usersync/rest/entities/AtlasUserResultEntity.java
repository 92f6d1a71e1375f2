/*
 * Flattens an AtlasUserResult into JSON-ready fields once, at construction. Optionals become null,
 * enums become their constant names and booleans become the strings "true" or "false"; the
 * class-level NON_NULL rule then drops every null field from the output. A nested result for
 * removal elsewhere is converted recursively.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect
public class AtlasUserResultEntity {
	private final ExceptionInfo exceptionInfo;
	private final AtlasUser resultingUser;
	private final AtlasUser initialUser;
	private final AtlasUser inputUser;
	private final String operation;
	private final String modified;
	private final List<String> messages;
	private final String errorType;
	private final String success;
	private final AtlasUserResultEntity removeFromOtherResult;

	public AtlasUserResultEntity( AtlasUserResult result ) {
		this.operation = result.getOperation().name();
		// Each orElse(null) turns an absent value into null, so NON_NULL omits the property
		// instead of writing an Optional wrapper.
		this.resultingUser = result.getResultingUser().orElse( null );
		this.initialUser = result.getInitialUser().orElse( null );
		this.inputUser = result.getInputUser().orElse( null );
		// Stored as text, so success serializes as the string "true" rather than the JSON boolean
		// true.
		this.success = String.valueOf( result.isSuccess() );
		this.modified = String.valueOf( result.isModified() );
		this.exceptionInfo = result.getExceptionInfo().orElse( null );
		this.messages = result.getMessages().orElse( null );
		this.errorType = result.getErrorType().name();
		// Each level converts its own nested result the same way, so a chain of removal results
		// becomes nested objects, and the recursion ends where the optional is empty.
		this.removeFromOtherResult = result.getRemoveInOtherResult().map( AtlasUserResultEntity::new ).orElse( null );
	}

	public ExceptionInfo getExceptionInfo() {
		return exceptionInfo;
	}

	public AtlasUser getResultingUser() {
		return resultingUser;
	}

	public AtlasUser getInitialUser() {
		return initialUser;
	}

	public AtlasUser getInputUser() {
		return inputUser;
	}

	public String getOperation() {
		return operation;
	}

	public String getModified() {
		return modified;
	}

	public List<String> getMessages() {
		return messages;
	}

	public String getErrorType() {
		return errorType;
	}

	public String getSuccess() {
		return success;
	}

	public AtlasUserResultEntity getRemoveFromOtherResult() {
		return removeFromOtherResult;
	}
}
