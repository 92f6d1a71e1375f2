package de.priritor.atlasuser.api.exception;

/**
 * A directory with this name exists already.
 */
public class DirectoryNameExistsAlreadyException extends Exception {

    /**
     * Takes only the clashing name; the rest of the message is fixed text.
     */
    public DirectoryNameExistsAlreadyException(String name) {
        super("A directory with the name " + name + " exists already");
    }
}
