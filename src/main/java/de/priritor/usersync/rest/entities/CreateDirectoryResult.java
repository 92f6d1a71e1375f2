/*
 * Returns the id of a newly created directory along with the directory choices that apply after it
 * was created.
 */
package de.priritor.usersync.rest.entities;

import javax.annotation.Nonnull;

public class CreateDirectoryResult
{
    private final long createdDirectoryId;
    private final DirectorySelection directorySelection;

    /**
     * The directory selection is marked Nonnull but is not checked here, so the caller must supply
     * a non-null one.
     */
    public CreateDirectoryResult(long createdDirectoryId, @Nonnull DirectorySelection directorySelection)
    {
        this.createdDirectoryId = createdDirectoryId;
        this.directorySelection = directorySelection;
    }

    public long getCreatedDirectoryId()
    {
        return createdDirectoryId;
    }

    public DirectorySelection getDirectorySelection()
    {
        return directorySelection;
    }
}
