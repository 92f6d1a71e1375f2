package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds an {@link AtlasUser}. A key set with no values (an empty collection or null) is kept: an
 * update clears that attribute. A key left out (or removed with {@link #without}) is not touched.
 * Without {@link #findBy} the user is found by its ATTR_NAME in all directories.
 */
public class AtlasUserBuilder {

    private String findByAttributeName;
    private String findByAttributeValue;
    /**
     * Without in() or findBy(reference), the user is searched for in all directories.
     */
    private long directoryId = AtlasUserReference.ALL_DIRECTORIES;
    private final Map<String, Collection<String>> attributes = new LinkedHashMap<>();

    public AtlasUserBuilder() {
    }

    @Nonnull
    public AtlasUserBuilder findBy(@Nonnull AtlasUserReference reference) {
        this.findByAttributeName = reference.getFindByAttributeName();
        this.findByAttributeValue = reference.getFindByAttributeValue();
        // Unlike findBy(name, value), this form also takes over the directory.
        this.directoryId = reference.getDirectoryId();
        return this;
    }

    @Nonnull
    public AtlasUserBuilder findBy(@Nonnull String attributeName, String attributeValue) {
        this.findByAttributeName = attributeName;
        this.findByAttributeValue = attributeValue;
        return this;
    }

    @Nonnull
    public AtlasUserBuilder in(long directoryId) {
        this.directoryId = directoryId;
        return this;
    }

    /**
     * Takes over the reference and all attributes of the user.
     */
    @Nonnull
    public AtlasUserBuilder from(@Nonnull AtlasUser atlasUser) {
        findBy(atlasUser.getReference());
        // Each attribute goes through with(key, Collection), so it replaces an equal key already
        // set and leaves the other keys in place.
        atlasUser.getAttributes().forEach(this::with);
        return this;
    }

    @Nonnull
    public AtlasUserBuilder with(@Nonnull String key, @Nullable String value) {
        // A null value keeps the key with no values, which clears it on update. Use without() to
        // leave the attribute untouched.
        attributes.put(key, value == null ? Collections.emptyList() : Collections.singletonList(value));
        return this;
    }

    @Nonnull
    public AtlasUserBuilder with(@Nonnull String key, boolean value) {
        // The value is stored as "true" or "false".
        return with(key, String.valueOf(value));
    }

    @Nonnull
    public AtlasUserBuilder with(@Nonnull String key, @Nullable Collection<String> values) {
        attributes.put(key, values == null ? Collections.emptyList() : new ArrayList<>(values));
        return this;
    }

    /**
     * Each value is taken as its string form; null values are left out.
     */
    @Nonnull
    public AtlasUserBuilder with(@Nonnull String key, @Nullable Object... values) {
        // A null array clears the key. Passing (null, 3) stores ["3"].
        List<String> strings = values == null ? Collections.emptyList()
                : Arrays.stream(values).filter(Objects::nonNull).map(String::valueOf).collect(Collectors.toList());
        attributes.put(key, strings);
        return this;
    }

    @Nonnull
    public AtlasUserBuilder without(@Nonnull String key) {
        attributes.remove(key);
        return this;
    }

    @Nonnull
    public AtlasUserBuilder active(boolean active) {
        return with(AtlasUserKeys.ATTR_ACTIVE, active);
    }

    /**
     * The values set so far for the key.
     */
    @Nonnull
    public Optional<Collection<String>> get(@Nonnull String key) {
        // An empty Optional means the key is not set. An empty collection means the key is set to
        // be cleared.
        return Optional.ofNullable(attributes.get(key));
    }

    @Nonnull
    public AtlasUser build() {
        String name = findByAttributeName;
        String value = findByAttributeValue;
        // Without findBy, the first ATTR_NAME value is used. With no name set, the reference's
        // value is null.
        if (name == null) {
            name = AtlasUserKeys.ATTR_NAME;
            Collection<String> names = attributes.getOrDefault(AtlasUserKeys.ATTR_NAME, Collections.emptyList());
            value = names.isEmpty() ? null : names.iterator().next();
        }
        return new ImmutableAtlasUser(AtlasUserReference.create(name, value, directoryId), attributes);
    }
}
