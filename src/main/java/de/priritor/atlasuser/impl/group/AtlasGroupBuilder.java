/*
 * Collects a group reference and attributes, then build passes both to ImmutableAtlasGroup, which
 * copies them. Calling with again for the same key replaces that key's values. build needs findBy
 * to have been called first.
 */
package de.priritor.atlasuser.impl.group;

import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds an {@link AtlasGroup}. A value of null sets the attribute to no values.
 */
public class AtlasGroupBuilder {

    private AtlasGroupReference reference;
    /**
     * LinkedHashMap keeps keys in the order they were first set. Setting a key again replaces its
     * values but keeps its original position.
     */
    private final Map<String, Collection<String>> attributes = new LinkedHashMap<>();

    public AtlasGroupBuilder() {
    }

    @Nonnull
    public AtlasGroupBuilder findBy(@Nonnull AtlasGroupReference reference) {
        this.reference = reference;
        return this;
    }

    @Nonnull
    public AtlasGroupBuilder with(@Nonnull String key, @Nullable String value) {
        attributes.put(key, value == null ? Collections.emptyList() : Collections.singletonList(value));
        return this;
    }

    @Nonnull
    public AtlasGroupBuilder with(@Nonnull String key, @Nullable Collection<String> values) {
        // The collection is copied, so changing it after this call does not change what the
        // builder holds.
        attributes.put(key, values == null ? Collections.emptyList() : new ArrayList<>(values));
        return this;
    }

    @Nonnull
    public AtlasGroup build() {
        // Attributes alone never supply a reference. Without findBy, build fails with
        // IllegalStateException.
        if (reference == null) {
            throw new IllegalStateException("A group needs a reference (findBy)");
        }
        return new ImmutableAtlasGroup(reference, attributes);
    }
}
