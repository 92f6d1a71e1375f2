package de.priritor.usersync.api;

import java.io.File;

/**
 * A component that provides access to the shared home directory.
 *
 */
public interface SharedHomeProvider {

    /**
     * Get the shared home directory.
     *
     * @return the shared home directory
     */
    File getSharedHome();
}
