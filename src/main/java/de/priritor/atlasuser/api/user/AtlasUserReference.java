package de.priritor.atlasuser.api.user;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.atlasuser.impl.user.ImmutableAtlasUserReference;

import javax.annotation.Nonnull;

/**
 * How to find one user: an attribute, its value, and the directory to look in. Besides a directory
 * id, {@link #ALL_DIRECTORIES} finds the user as the host sees it (the first active directory in
 * order that holds a match) and {@link #ANY_DIRECTORY} looks in every directory, where a match in
 * more than one directory is not unique.
 */
@JsonDeserialize(as = ImmutableAtlasUserReference.class)
public interface AtlasUserReference {

    long ALL_DIRECTORIES = -1L;

    long ANY_DIRECTORY = -3L;

    @Nonnull
    static AtlasUserReference create(@Nonnull String findByAttributeName, String findByAttributeValue, long directoryId) {
        return new ImmutableAtlasUserReference(findByAttributeName, findByAttributeValue, directoryId);
    }

    @Nonnull
    String getFindByAttributeName();

    /**
     * Unlike the attribute name, this may be null.
     */
    String getFindByAttributeValue();

    long getDirectoryId();
}
