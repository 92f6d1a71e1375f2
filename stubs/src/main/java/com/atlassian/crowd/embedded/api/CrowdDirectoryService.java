// Host stand-in: the host's user directories and their order.
package com.atlassian.crowd.embedded.api;

import java.util.List;

public interface CrowdDirectoryService {
    /** The directories in the order in which users are looked up. */
    List<Directory> findAllDirectories();

    /** The directory, or null. */
    Directory findDirectoryById(long directoryId);

    /** Adds the directory as the last one and returns it with its id. */
    Directory addDirectory(Directory directory);

    Directory updateDirectory(Directory directory);

    /** Removes the directory with its users and groups; false if there was none. */
    boolean removeDirectory(long directoryId);

    /** Moves the directory to the position (0 = first). */
    void setDirectoryPosition(long directoryId, int position);
}
