/*
 * Holds each value in a mutable field until build hands them to the AtlasUserDirectory
 * constructor. That constructor copies the attributes map, so calling with again after build does
 * not change a directory that was already built.
 */
package de.priritor.atlasuser.api.directory;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Builds an {@link AtlasUserDirectory}. A new directory is active and writable.
 */
public class AtlasUserDirectoryBuilder {

    private long id;
    private String name;
    private String description;
    private boolean active = true;
    private boolean writable = true;
    private boolean atlasUser;
    /**
     * Keeps attributes in insertion order, which the built directory keeps as well.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();

    AtlasUserDirectoryBuilder() {
    }

    /**
     * Takes every value, the id included, from the given directory.
     */
    AtlasUserDirectoryBuilder(@Nonnull AtlasUserDirectory directory) {
        this.id = directory.getId();
        this.name = directory.getName();
        this.description = directory.getDescription();
        this.active = directory.isActive();
        this.writable = directory.isWritable();
        this.atlasUser = directory.isAtlasUser();
        // Copies the entries, so later with calls leave the source directory unchanged.
        this.attributes.putAll(directory.getAttributes());
    }

    public AtlasUserDirectoryBuilder id(long id) {
        this.id = id;
        return this;
    }

    public AtlasUserDirectoryBuilder name(String name) {
        this.name = name;
        return this;
    }

    public AtlasUserDirectoryBuilder description(String description) {
        this.description = description;
        return this;
    }

    public AtlasUserDirectoryBuilder active(boolean active) {
        this.active = active;
        return this;
    }

    public AtlasUserDirectoryBuilder writable(boolean writable) {
        this.writable = writable;
        return this;
    }

    public AtlasUserDirectoryBuilder atlasUser(boolean atlasUser) {
        this.atlasUser = atlasUser;
        return this;
    }

    public AtlasUserDirectoryBuilder with(String key, String value) {
        // A key that is set again replaces its earlier value.
        attributes.put(key, value);
        return this;
    }

    /**
     * Each call builds a new directory from the current values, so the builder can be changed and
     * used again.
     */
    public AtlasUserDirectory build() {
        return new AtlasUserDirectory(id, name, description, active, writable, atlasUser, attributes);
    }
}
