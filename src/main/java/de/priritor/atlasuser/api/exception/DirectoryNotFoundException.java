package de.priritor.atlasuser.api.exception;

/**
 * No directory has this id.
 */
public class DirectoryNotFoundException extends Exception {

    /**
     * Takes an id, not a name. Lookups by name return a list instead of throwing.
     */
    public DirectoryNotFoundException(long directoryId) {
        super("Directory " + directoryId + " was not found");
    }
}
