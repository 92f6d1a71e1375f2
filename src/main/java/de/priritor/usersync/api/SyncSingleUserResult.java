/*
 * Records the outcome of syncing one user. It holds how the user was found in connector data, the
 * connector attributes, transformation results, the local update result, an error message with
 * exception details, and a summary of what happened to the local user. Static factories fix the
 * status for each case. Only the factories given a found or not-found update result, and
 * createFoundOrFailed, derive the resulting user status from that result; the rest set OTHER. The
 * Jackson constructor also serves deserialization, where null attributes become an empty map and
 * "userProperties" is accepted as an alias.
 */
package de.priritor.usersync.api;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.external.api.model.ExternalSyncSingleUserResult;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Null fields are left out of the JSON, and these three properties are written first.
 */
@JsonPropertyOrder({"status", "transformationResults", "updateUserResult"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SyncSingleUserResult implements ExternalSyncSingleUserResult {

	// Status (of the external API) tells how the user was found in the connector data: FOUND means
	// found and used for updates, FILTERED found but not used; ResultingUserStatus records what
	// happened to the local user.
	
	public enum ResultingUserStatus{
		/**
		 * DISABLED means the user went from active to inactive. OTHER is used whenever no
		 * successful update result is available.
		 */
		DISABLED,
		NOT_MODIFIED,
		MODIFIED,
		OTHER;
	}

	private final AtlasUserResult updateUserResult;
	private final String errorMessage;
	private final TransformationResults transformationResults;
	private final Status status;
	private final Map<String, ?> userAttributes;
	private final ExceptionInfo exceptionInfo;
	private final ResultingUserStatus resultingUserStatus;

	public static SyncSingleUserResult createFound(Map<String, List<String>> userAttributes, TransformationResults transformationResults, AtlasUserResult updateUserResult) {
		return new SyncSingleUserResult(Status.FOUND, userAttributes, transformationResults, updateUserResult, null, null, concludeResultingUserStatus(updateUserResult));
	}
	

	// The checks run in order. A missing, unsuccessful or not-found result gives OTHER; an
	// active-to-inactive change gives DISABLED before isModified is consulted; otherwise
	// isModified decides. For example, a success whose initial user is active and whose resulting
	// user is inactive yields DISABLED, not MODIFIED.
	private static ResultingUserStatus concludeResultingUserStatus(@Nullable AtlasUserResult updateUserResult) {
		if (updateUserResult == null){
			return ResultingUserStatus.OTHER;
		}
		if (!updateUserResult.isSuccess() || updateUserResult.isNotFound()){
			return ResultingUserStatus.OTHER;
		}
		Optional<AtlasUser> oInitialUser = updateUserResult.getInitialUser();
		Optional<AtlasUser> oResultingUser = updateUserResult.getResultingUser();
		// If either user snapshot is absent, the disable check is skipped and only isModified
		// decides.
		if (oInitialUser.isPresent() && oResultingUser.isPresent()){
			AtlasUser initialUser = oInitialUser.get();
			AtlasUser resultingUser = oResultingUser.get();
			if (initialUser.isActive() && !resultingUser.isActive()){
				return ResultingUserStatus.DISABLED;
			}
		}
		if (updateUserResult.isModified()){
			return ResultingUserStatus.MODIFIED;
		} else {
			return ResultingUserStatus.NOT_MODIFIED;
		}
	}

	public static SyncSingleUserResult createFound(AtlasUserResult updateUserResult) {
		return new SyncSingleUserResult(Status.FOUND, null, null, updateUserResult, null, null, concludeResultingUserStatus(updateUserResult));
	}

	public static SyncSingleUserResult createFiltered(Map<String, List<String>> userAttributes, TransformationResults transformationResults) {
		return new SyncSingleUserResult(Status.FILTERED, userAttributes, transformationResults, null, null, null, ResultingUserStatus.OTHER);
	}

	public static SyncSingleUserResult createFiltered(Map<String, List<String>> userAttributes, AtlasUserResult atlasUserResult, TransformationResults transformationResults) {
		return new SyncSingleUserResult(Status.FILTERED, userAttributes, transformationResults, atlasUserResult, null, null, ResultingUserStatus.OTHER);
	}

	public static SyncSingleUserResult createPreFiltered(Map<String, ?> userAttributes) {
		return new SyncSingleUserResult(Status.PREFILTERED, userAttributes, null, null, null, null, ResultingUserStatus.OTHER);
	}

	public static SyncSingleUserResult createPreFiltered(Map<String, ?> userAttributes, AtlasUserResult updateUserResult) {
		return new SyncSingleUserResult(Status.PREFILTERED, userAttributes, null, updateUserResult, null, null, ResultingUserStatus.OTHER);
	}

	public static SyncSingleUserResult createNotUnique() {
		return new SyncSingleUserResult(Status.NOT_UNIQUE, null, null, null, null, null, ResultingUserStatus.OTHER);
	}

	public static SyncSingleUserResult createNotFound() {
		return new SyncSingleUserResult(Status.NOT_FOUND, null, null, null, null, null, ResultingUserStatus.OTHER);
	}

	public static SyncSingleUserResult createNotFound(@Nullable AtlasUserResult disableResult) {
		// Unlike the other not-found factories, this one derives the resulting user status from
		// the given result, so a result that deactivated an active user yields DISABLED.
		return new SyncSingleUserResult(Status.NOT_FOUND, null, null, disableResult, null, null, concludeResultingUserStatus(disableResult));
	}
	
	public static SyncSingleUserResult createNotFound(@Nullable String errorMessage, @Nullable Exception exception) {
		// ExceptionInfo is built only for a non-null exception. The error message is kept in both
		// branches and may itself be null.
		if (exception != null){
			return new SyncSingleUserResult(Status.NOT_FOUND, null, null, null, errorMessage, ExceptionInfo.from(exception), ResultingUserStatus.OTHER);
		} else {
			return new SyncSingleUserResult(Status.NOT_FOUND, null, null, null, errorMessage, null, ResultingUserStatus.OTHER);
		}
	}
	
	public static SyncSingleUserResult createOther(String message) {
		return new SyncSingleUserResult(Status.OTHER, null, null, null, message, null, ResultingUserStatus.OTHER);
	}
	
	public static SyncSingleUserResult createFailure(@Nonnull String errorMessage) {
		return new SyncSingleUserResult(Status.FAILED, null, null, null, errorMessage, null, ResultingUserStatus.OTHER);
	}

	public static SyncSingleUserResult createFailure(@Nullable Exception e) {
		// A null exception still yields FAILED, with a fixed message in place of a null one.
		if (e == null){
			return new SyncSingleUserResult(Status.FAILED, null, null, null, "Undefined error", null, ResultingUserStatus.OTHER);
		}
		return new SyncSingleUserResult(Status.FAILED, null, null, null, e.getMessage(), createExceptionInfo(e), ResultingUserStatus.OTHER);
	}
	
	// The status depends only on the update result: FOUND when it exists and succeeded, otherwise
	// FAILED. Connector attributes are kept only when they form a map; otherwise the constructor
	// substitutes an empty map. Only the sync result's message is recorded, with no exception
	// info.
	public static SyncSingleUserResult createFoundOrFailed(@Nonnull FindUserResult findUserResult, @Nonnull SyncUserResult syncUserResult) {
		Map<String,?> attributesFromConnector = null;
		if (findUserResult.getAttributesFromConnector().isMap()){
			attributesFromConnector = findUserResult.getAttributesFromConnector().asMap();
		}
		TransformationResults transformationResults = syncUserResult.getTransformationResults();
		AtlasUserResult atlasUserResult = syncUserResult.getAtlasUserResult();
		Status status = Status.FAILED;
		if (atlasUserResult != null && atlasUserResult.isSuccess()){
			status = Status.FOUND;
		}
		return new SyncSingleUserResult(status, attributesFromConnector, transformationResults, atlasUserResult,syncUserResult.getMessage(), null, concludeResultingUserStatus(atlasUserResult));
	}

	// Builds a one-line message from the optional prefix plus ": ", the exception message plus ":
	// ", the class as Class.toString gives it, " at ", and the top stack frame. For example,
	// prefix "Sync" and message "boom" on an IllegalStateException gives "Sync: boom: class
	// java.lang.IllegalStateException at " followed by the frame, or by nothing when the stack is
	// empty.
	public static SyncSingleUserResult createFailure(@Nullable String messagePrefix, @Nonnull Exception e) {
		String prefix = "";
		if (messagePrefix != null){
			prefix = messagePrefix + ": ";
		}
		String stackTraceLine = "";
		StackTraceElement[] stackTraceElements = e.getStackTrace();
		if (stackTraceElements.length > 0){
			 stackTraceLine = stackTraceElements[0].toString();
		}
		String exMessage = "";
		if (e.getMessage() != null) {
			exMessage = e.getMessage() + ": ";
		}
		return new SyncSingleUserResult(Status.FAILED, null, null, null, prefix + exMessage + e.getClass() + " at " + stackTraceLine, createExceptionInfo(e), ResultingUserStatus.OTHER);
	}

	/**
	 * @param status the current status of the update
	 * @param transformationResults can be null, but filtered results should have a transformationResult else the Reason is not deductible
	 * @param userAttributes a copy of all attributes of the user
	 * @param updateUserResult can be null, but not null for any successfully created or updated user
	 * @param errorMessage an optional error message.
	 * @param exceptionInfo an exception, may be null
	 * @param resultingUserStatus what happened to the user in the end
	 */
	@JsonCreator
	public SyncSingleUserResult(
			@Nonnull @JsonProperty("status") Status status,
			@Nullable @JsonProperty("userAttributes") @JsonAlias("userProperties") Map<String, ?> userAttributes,
			@Nullable @JsonProperty("transformationResults") TransformationResults transformationResults,
			@Nullable @JsonProperty("updateUserResult") AtlasUserResult updateUserResult,
			@Nullable @JsonProperty("errorMessage") String errorMessage,
			@Nullable @JsonProperty("exceptionInfo") ExceptionInfo exceptionInfo,
			@Nullable @JsonProperty("resultingUserStatus") ResultingUserStatus resultingUserStatus
			){
		
		this.status = status;
		// Null attributes are replaced by an immutable empty map, so getUserAttributes never
		// returns null.
		if (userAttributes == null){
			this.userAttributes = Collections.<String,Object>emptyMap();
		} else {
			this.userAttributes = userAttributes;
		}
		this.transformationResults = transformationResults;
		this.updateUserResult = updateUserResult;
		this.errorMessage = errorMessage;
		this.exceptionInfo = exceptionInfo;
		// The resulting user status is stored as given, with no default applied when it is null.
		this.resultingUserStatus = resultingUserStatus;
	}

	@Nullable
	public AtlasUserResult getUpdateUserResult() {
		return updateUserResult;
	}

	/**
	 * The same as getUpdateUserResult, under the name of the external API.
	 */
	@Override
	@JsonIgnore
	@Nullable
	public AtlasUserResult getAtlasUserResult() {
		// Marked JsonIgnore, so Jackson writes this value only once, under updateUserResult.
		return updateUserResult;
	}

	@Nullable
	public String getErrorMessage() {
		return errorMessage;
	}

	@Nullable
	public TransformationResults getTransformationResults() {
		return transformationResults;
	}

	@Nullable
	public ExceptionInfo getExceptionInfo() {
		return exceptionInfo;
	}
	
	@Override
	@Nonnull
	public Status getStatus() {
		return status;
	}
	
	public Map<String, ?> getUserAttributes() {
		return userAttributes;
	}
	
	@Nullable
	private static ExceptionInfo createExceptionInfo(Exception ex) {
		// Accepts null and returns null for it; the callers in this class pass it a non-null
		// exception.
		if (ex != null) {
			return ExceptionInfo.from(ex);
		}
		return null;
	}
	
	@Nonnull
	public ResultingUserStatus getResultingUserStatus(){
		return resultingUserStatus;
	}
}
