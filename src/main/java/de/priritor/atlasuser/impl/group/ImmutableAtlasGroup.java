/*
 * Holds a group's reference and attributes. At construction each value list is copied into an
 * unmodifiable list inside an unmodifiable map, so neither the builder nor callers can change the
 * group afterwards. Jackson sees only the two fields, so the JSON has exactly reference and
 * attributes. Single-value reads return a key's first value, and the group name falls back to the
 * reference's name.
 */
package de.priritor.atlasuser.impl.group;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A group as a value; serialized through its reference and attributes.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ImmutableAtlasGroup implements AtlasGroup {

    private final AtlasGroupReference reference;
    private final Map<String, Collection<String>> attributes;

    /**
     * Package-private, so groups are made through AtlasGroupBuilder, which never stores a null
     * value collection.
     */
    ImmutableAtlasGroup(@Nonnull AtlasGroupReference reference, @Nonnull Map<String, Collection<String>> attributes) {
        this.reference = reference;
        Map<String, Collection<String>> copy = new LinkedHashMap<>();
        attributes.forEach((key, values) -> copy.put(key, Collections.unmodifiableList(new ArrayList<>(values))));
        this.attributes = Collections.unmodifiableMap(copy);
    }

    @Nonnull
    @Override
    public AtlasGroupReference getReference() {
        return reference;
    }

    @Override
    public String getGroupName() {
        // A missing key and a key with no values both fall back. For example, ATTR_GROUPNAME set
        // to [] with reference name "devs" returns "devs".
        return get("ATTR_GROUPNAME").orElse(reference.getGroupName());
    }

    @Nonnull
    @Override
    public Optional<String> get(String key) {
        Collection<String> values = attributes.get(key);
        // An absent key and a key with an empty list both give Optional.empty().
        return values == null ? Optional.empty() : values.stream().findFirst();
    }

    @Nullable
    @Override
    public Collection<String> getAttributeValues(String key) {
        // Returns null only when the key is absent; a key set with no values gives an empty,
        // unmodifiable list.
        return attributes.get(key);
    }

    @Nonnull
    @Override
    public Map<String, Collection<String>> getAttributes() {
        return attributes;
    }
}
