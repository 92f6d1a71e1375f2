package de.priritor.usersync.impl;

/**
 * The directory a connector syncs into, as prepared for it: its id and its name.
 */
public class DirectoryIdAndName {
    /**
     * Both fields are set once in the constructor and have no setters.
     */
    private final long id;
    private final String name;

    public DirectoryIdAndName(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
