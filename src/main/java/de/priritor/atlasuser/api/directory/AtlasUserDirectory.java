package de.priritor.atlasuser.api.directory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A user directory of the host: its id, name, description, whether it is active and writable,
 * whether this layer created it, and its attributes (e.g. CREATED_BY_CONNECTOR).
 */
public final class AtlasUserDirectory {

    /**
     * The object is immutable: every field is final, and the attributes are a read-only copy.
     */
    private final long id;
    private final String name;
    private final String description;
    private final boolean active;
    private final boolean writable;
    private final boolean atlasUser;
    private final Map<String, String> attributes;

    /**
     * Jackson builds instances through this constructor. A missing id or boolean in the JSON
     * becomes 0 or false.
     */
    @JsonCreator
    public AtlasUserDirectory(@JsonProperty("id") long id,
            @JsonProperty("name") String name,
            @JsonProperty("description") String description,
            @JsonProperty("active") boolean active,
            @JsonProperty("writable") boolean writable,
            @JsonProperty("atlasUser") boolean atlasUser,
            @JsonProperty("attributes") @Nullable Map<String, String> attributes) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.active = active;
        this.writable = writable;
        this.atlasUser = atlasUser;
        // The map is copied, so later changes to the caller's map, such as a builder's, do not
        // reach this object. Insertion order is kept, and null becomes an empty map.
        this.attributes = attributes == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
    }

    @Nonnull
    public static AtlasUserDirectoryBuilder builder() {
        return new AtlasUserDirectoryBuilder();
    }

    /**
     * A builder that starts with the values of the given directory.
     */
    @Nonnull
    public static AtlasUserDirectoryBuilder builder(@Nonnull AtlasUserDirectory directory) {
        return new AtlasUserDirectoryBuilder(directory);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * True if users can be created and updated in the directory.
     */
    public boolean isWritable() {
        return writable;
    }

    /**
     * True if this layer created the directory.
     */
    public boolean isAtlasUser() {
        return atlasUser;
    }

    @Nonnull
    public Map<String, String> getAttributes() {
        // The map is read-only. To change attributes, use builder(directory).
        return attributes;
    }

    @Nullable
    public String getValue(String key) {
        // Returns null if the key is absent.
        return attributes.get(key);
    }
}
