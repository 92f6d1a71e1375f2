/*
 * Carries a ScimException as its cause, together with the id of the sync status it occurred in, if
 * there is one.
 */
package de.priritor.usersync.builtin.scim.exception;

import com.unboundid.scim2.common.exceptions.ScimException;

import de.priritor.usersync.api.SyncStatus;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ScimExceptionWrapper extends Exception {
	private final Integer syncStatusId;

	public ScimExceptionWrapper(@Nonnull ScimException cause, @Nullable SyncStatus syncStatus) {
		super(cause);
		// Only the id is kept, not the SyncStatus; a null status leaves it null, and
		// getSyncStatusId then returns an empty Optional.
		this.syncStatusId = syncStatus != null ? syncStatus.getId() : null;
	}

	@Nonnull
	public Optional<Integer> getSyncStatusId() {
		return Optional.ofNullable(syncStatusId);
	}

	@Nonnull
	public ScimException getScimException() {
		// The cast holds because the only constructor passes a ScimException as the cause.
		return (ScimException) getCause();
	}
}
