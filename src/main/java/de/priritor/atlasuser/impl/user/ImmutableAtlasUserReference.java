/*
 * Identifies a user by one attribute name and value inside a directory id. It is a value object
 * that Jackson builds from the three JSON properties. Equality and hashing cover all three fields.
 */
package de.priritor.atlasuser.impl.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUserReference;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * The reference as a value, also read back from JSON.
 */
public class ImmutableAtlasUserReference implements AtlasUserReference {

    private final String findByAttributeName;
    private final String findByAttributeValue;
    private final long directoryId;

    @JsonCreator
    public ImmutableAtlasUserReference(@JsonProperty("findByAttributeName") @Nonnull String findByAttributeName,
            @JsonProperty("findByAttributeValue") String findByAttributeValue,
            @JsonProperty("directoryId") long directoryId) {
        this.findByAttributeName = findByAttributeName;
        this.findByAttributeValue = findByAttributeValue;
        this.directoryId = directoryId;
    }

    @Nonnull
    @Override
    public String getFindByAttributeName() {
        return findByAttributeName;
    }

    @Override
    public String getFindByAttributeValue() {
        return findByAttributeValue;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public boolean equals(Object o) {
        // Accepts any AtlasUserReference, not only this class, and compares through its getters.
        // The attribute value may be null on both sides, because it is compared with
        // Objects.equals.
        if (!(o instanceof AtlasUserReference)) {
            return false;
        }
        AtlasUserReference other = (AtlasUserReference) o;
        // findByAttributeName is dereferenced here, so it must not be null.
        return directoryId == other.getDirectoryId()
                && findByAttributeName.equals(other.getFindByAttributeName())
                && Objects.equals(findByAttributeValue, other.getFindByAttributeValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(findByAttributeName, findByAttributeValue, directoryId);
    }

    @Override
    public String toString() {
        // For example, the name ATTR_NAME, the value jdoe and directory 10000 print as
        // "ATTR_NAME=jdoe in 10000".
        return findByAttributeName + "=" + findByAttributeValue + " in " + directoryId;
    }
}
