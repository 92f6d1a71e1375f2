/*
 * Immutable pair returned after a directory is created: the new directory's id together with a
 * DirectorySelection that is marked non-null.
 */
package de.priritor.usersync.rest.entities;

import javax.annotation.Nonnull;

public class CreateDirectoryResult {
	private final long createdDirectoryId;
	private final DirectorySelection directorySelection;

	public CreateDirectoryResult( long createdDirectoryId, @Nonnull DirectorySelection directorySelection ) {
		this.createdDirectoryId = createdDirectoryId;
		this.directorySelection = directorySelection;
	}

	public long getCreatedDirectoryId() {
		return createdDirectoryId;
	}

	public DirectorySelection getDirectorySelection() {
		return directorySelection;
	}
}
