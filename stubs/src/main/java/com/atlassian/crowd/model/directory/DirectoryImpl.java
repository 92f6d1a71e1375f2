// Host stand-in: the fields of a user directory, to add or update one.
package com.atlassian.crowd.model.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DirectoryImpl implements Directory {
    private Long id;
    private String name;
    private String description;
    private DirectoryType type;
    private boolean active = true;
    private final Set<OperationType> allowedOperations = EnumSet.noneOf(OperationType.class);
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public DirectoryImpl(String name, DirectoryType type) {
        this.name = name;
        this.type = type;
    }

    public DirectoryImpl(Directory directory) {
        this(directory.getName(), directory.getType());
        this.id = directory.getId();
        this.description = directory.getDescription();
        this.active = directory.isActive();
        this.allowedOperations.addAll(directory.getAllowedOperations());
        this.attributes.putAll(directory.getAttributes());
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public DirectoryType getType() {
        return type;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public Set<OperationType> getAllowedOperations() {
        return allowedOperations;
    }

    public void setAllowedOperations(Set<OperationType> operations) {
        allowedOperations.clear();
        allowedOperations.addAll(operations);
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String getValue(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }
}
