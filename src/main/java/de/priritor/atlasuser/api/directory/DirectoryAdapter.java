package de.priritor.atlasuser.api.directory;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The host's user directories, in the order in which the host looks users up. Only the directories
 * this layer created can be changed or deleted through it.
 */
public interface DirectoryAdapter {

    /**
     * Returns null rather than throwing when no directory has this id. Update and delete throw
     * DirectoryNotFoundException instead.
     */
    @Nullable
    AtlasUserDirectory get(long directoryId);

    /**
     * The directories with this name (case-insensitive).
     */
    @Nonnull
    List<AtlasUserDirectory> get(@Nonnull String name);

    boolean exists(long directoryId);

    /**
     * Active and writable are separate flags. getFirstWritableDirectoryId requires both.
     */
    boolean isActive(long directoryId);

    boolean isWritable(long directoryId);

    /**
     * The position of the directory in the host's order (0 = first), -1 if there is no such
     * directory.
     */
    int getPosition(long directoryId);

    /**
     * The list is in the host's lookup order, the same order that getPosition counts in.
     */
    @Nonnull
    List<AtlasUserDirectory> getDirectories();

    /**
     * The directories this layer created.
     */
    @Nonnull
    List<AtlasUserDirectory> getAtlasUserDirectories();

    @Nonnull
    List<AtlasUserDirectory> getWritableDirectories();

    /**
     * The first active, writable directory in order, -1 if there is none.
     */
    long getFirstWritableDirectoryId();

    /**
     * The smallest directory id, -1 if there is no directory.
     */
    long getLowestDirectoryId();

    /**
     * Creates the directory (active, writable, marked as created by this layer) as the last in order.
     */
    @Nonnull
    AtlasUserDirectory create(@Nonnull AtlasUserDirectory directory) throws DirectoryNameExistsAlreadyException;

    /**
     * Changes name, description and attributes of a directory this layer created.
     */
    @Nonnull
    AtlasUserDirectory update(@Nonnull AtlasUserDirectory directory)
            throws DirectoryNotFoundException, InvalidOperationException, DirectoryNameExistsAlreadyException;

    /**
     * Deletes a directory this layer created, with its users and groups.
     */
    void delete(long directoryId) throws DirectoryNotFoundException, InvalidOperationException, AtlasUserOperationFailedException;
}
