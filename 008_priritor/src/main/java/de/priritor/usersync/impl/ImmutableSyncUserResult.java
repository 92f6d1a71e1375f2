/*
 * Immutable result of syncing one user, made of optional transformation results, an optional user
 * result, a message, an id and an operation. Jackson leaves out null fields and writes success,
 * operation, transformationResults and atlasUserResult first. The operation is resolved once in
 * the constructor, while isSuccess is worked out from the held results on each call.
 */
package de.priritor.usersync.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.TransformationResults;
import de.priritor.usersync.util.UserSyncUtils;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"success", "operation", "transformationResults", "atlasUserResult"})
public class ImmutableSyncUserResult implements SyncUserResult {

  private final AtlasUserResult atlasUserResult;
  private final TransformationResults transformationResults;
  private final String message;
  private final int id;
  private final AtlasUserResult.Operation operation;

  public ImmutableSyncUserResult(
      @Nullable TransformationResults transformationResults,
      @Nullable AtlasUserResult atlasUserResult,
      @Nullable String message,
      @Nullable Integer id,
      @Nullable AtlasUserResult.Operation operation) {

    this.transformationResults = transformationResults;
    this.atlasUserResult = atlasUserResult;
    this.message = message;

    // Precedence: an explicit operation wins, then FILTERED when the transformation dropped all,
    // then NONE when there is no user result, else the user result's own operation. Example:
    // operation null, dropAll true, user result present, so FILTERED.
    if (operation != null) {
      this.operation = operation;
    } else if (transformationResults != null && transformationResults.isDropAll()) {
      operation = AtlasUserResult.Operation.FILTERED;
      this.operation = operation;
    } else if (atlasUserResult == null) {
      operation = AtlasUserResult.Operation.NONE;
      this.operation = operation;
    } else {
      this.operation = atlasUserResult.getOperation();
    }
    // A missing id is stored as -1.
    if (id == null) {
      this.id = -1;
    } else {
      this.id = id;
    }
  }

  // Copies another result under a new id; the other's operation is passed in and, when non-null,
  // takes precedence over the derivation above.
  public ImmutableSyncUserResult(SyncUserResult other, int id) {

    this(
        other.getTransformationResults(),
        other.getAtlasUserResult(),
        other.getMessage(),
        id,
        other.getOperation());
  }

  @Nullable
  @Override
  public AtlasUserResult getAtlasUserResult() {

    return atlasUserResult;
  }

  @Nullable
  @Override
  public TransformationResults getTransformationResults() {

    return transformationResults;
  }

  @Override
  public boolean isSuccess() {

    // The user result decides when it is present; otherwise only a transformation that dropped all
    // counts as success, and with neither the result is false.
    if (atlasUserResult != null) {
      return UserSyncUtils.checkSuccess(atlasUserResult);
    } else if (transformationResults != null) {
      return transformationResults.isDropAll();
    }
    return false;
  }

  @Nullable
  @Override
  public String getMessage() {

    return message;
  }

  @Override
  public int getId() {

    return id;
  }

  @Nonnull
  @Override
  public AtlasUserResult.Operation getOperation() {

    return operation;
  }
}
