// Host stand-in: the fields of a group to add.
package com.atlassian.crowd.model.group;

public class GroupTemplate implements Group {
    private final String name;
    private final long directoryId;
    private String description;

    public GroupTemplate(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
