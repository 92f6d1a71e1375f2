/*
 * Holds one user as a fixed reference plus a read-only map from attribute key to a sorted,
 * read-only set of values. The constructor copies the incoming map into a TreeMap of TreeSets, so
 * every getter reads the same structure, sorted by key and by value. get returns the first value
 * of a key's set, and the name, active and admin getters are all built on get.
 */
package de.priritor.atlasuser.impl.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A user as a value. Keys and values are kept sorted, so the JSON form and the diff of two users
 * do not depend on the order the attributes came in. Serialized through its two fields only:
 * {@code {"reference": {...}, "attributes": {"ATTR_NAME": ["jdoe"], ...}}}.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ImmutableAtlasUser implements AtlasUser {

    private final AtlasUserReference reference;

    private final Map<String, Set<String>> attributes;

    @JsonCreator
    public ImmutableAtlasUser(@JsonProperty("reference") @Nonnull ImmutableAtlasUserReference reference,
            @JsonProperty("attributes") @Nullable Map<String, ? extends Collection<String>> attributes) {
        // The cast is required: without it the call would resolve to this same constructor,
        // because ImmutableAtlasUserReference is the more specific parameter type.
        this((AtlasUserReference) reference, attributes);
    }

    ImmutableAtlasUser(@Nonnull AtlasUserReference reference, @Nullable Map<String, ? extends Collection<String>> attributes) {
        this.reference = reference;
        Map<String, Set<String>> sorted = new TreeMap<>();
        // A null map gives a user without attributes, and a null key makes TreeMap.put throw
        // NullPointerException.
        if (attributes != null) {
            attributes.forEach((key, values) -> {
                Set<String> copy = new TreeSet<>();
                // A null value collection still keeps its key, mapped to an empty set. Null
                // elements are dropped and duplicates collapse in the TreeSet, so ["b", null, "a",
                // "b"] becomes [a, b].
                if (values != null) {
                    values.stream().filter(v -> v != null).forEach(copy::add);
                }
                sorted.put(key, Collections.unmodifiableSet(copy));
            });
        }
        this.attributes = Collections.unmodifiableMap(sorted);
    }

    @Nonnull
    @Override
    public AtlasUserReference getReference() {
        return reference;
    }

    @Nonnull
    @Override
    public Optional<String> get(String key) {
        // Returns the lowest value in sort order, so the values {"b", "a"} give "a". An absent key
        // or an empty set gives Optional.empty().
        return getAttributeValues(key).stream().findFirst();
    }

    @Nonnull
    @Override
    public Set<String> getAttributeValues(String key) {
        // An unknown key gives an empty set rather than null, which is why get and the flag
        // getters need no null checks.
        return attributes.getOrDefault(key, Collections.emptySet());
    }

    @Nonnull
    @Override
    public Map<String, Set<String>> getAttributes() {
        return attributes;
    }

    @Nonnull
    @Override
    public Set<String> getAttributeKeys() {
        return attributes.keySet();
    }

    @Override
    public String getName() {
        return get(AtlasUserKeys.ATTR_NAME).orElse(null);
    }

    @Override
    public boolean isActive() {
        // A missing ATTR_ACTIVE counts as active. Any present value other than "true" in any case,
        // such as "yes", parses to false.
        return get(AtlasUserKeys.ATTR_ACTIVE).map(Boolean::parseBoolean).orElse(true);
    }

    @Override
    public boolean isAdminOrSysAdmin() {
        // True when either flag's first value is "true", ignoring case. A missing flag counts as
        // false.
        return Boolean.parseBoolean(get(AtlasUserKeys.ATTR_IS_ADMIN).orElse("false"))
                || Boolean.parseBoolean(get(AtlasUserKeys.ATTR_IS_SYSADMIN).orElse("false"));
    }

    @Nonnull
    @Override
    public AtlasUserBuilder newBuilder() {
        return new AtlasUserBuilder().from(this);
    }

    @Override
    public String toString() {
        return reference + " " + attributes;
    }
}
