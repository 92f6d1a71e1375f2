/*
 * Identifies a group by its name together with its directory id. Equality and the hash both use
 * these two fields.
 */
package de.priritor.atlasuser.api.group;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A group by its name in one directory.
 */
public final class AtlasGroupReference {

    private final String groupName;
    private final long directoryId;

    /**
     * Jackson uses this constructor; other code goes through create.
     */
    @JsonCreator
    private AtlasGroupReference(@JsonProperty("groupName") String groupName, @JsonProperty("directoryId") long directoryId) {
        this.groupName = groupName;
        this.directoryId = directoryId;
    }

    @Nonnull
    public static AtlasGroupReference create(String groupName, long directoryId) {
        return new AtlasGroupReference(groupName, directoryId);
    }

    public String getGroupName() {
        return groupName;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public boolean equals(Object o) {
        // Names are compared case-sensitively, so "Admins" and "admins" in one directory are
        // different references; two null names count as equal.
        return o instanceof AtlasGroupReference && ((AtlasGroupReference) o).directoryId == directoryId
                && Objects.equals(((AtlasGroupReference) o).groupName, groupName);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal references hash alike.
        return Objects.hash(groupName, directoryId);
    }
}
