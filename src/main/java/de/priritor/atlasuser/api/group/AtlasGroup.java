package de.priritor.atlasuser.api.group;

import de.priritor.atlasuser.impl.group.AtlasGroupBuilder;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A group of one directory: its reference and its attributes. ATTR_GROUPNAME is the name,
 * ATTR_MEMBERS (on input only) the member ids; any other key is a custom attribute of the group.
 */
public interface AtlasGroup {

    /**
     * Each call returns a new builder.
     */
    @Nonnull
    static AtlasGroupBuilder builder() {
        return new AtlasGroupBuilder();
    }

    @Nonnull
    AtlasGroupReference getReference();

    /**
     * ATTR_GROUPNAME if set, otherwise the name of the reference.
     */
    String getGroupName();

    /**
     * Returns empty rather than null when the group lacks the attribute.
     */
    @Nonnull
    Optional<String> get(String key);

    /**
     * The values of the attribute, or null if the group does not have it (an empty collection means
     * it is set to no values).
     */
    @Nullable
    Collection<String> getAttributeValues(String key);

    /**
     * Includes ATTR_GROUPNAME, and on input ATTR_MEMBERS, alongside the custom attributes.
     */
    @Nonnull
    Map<String, Collection<String>> getAttributes();
}
