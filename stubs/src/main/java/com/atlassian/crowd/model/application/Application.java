// Host stand-in: the host as an application of its user directories.
package com.atlassian.crowd.model.application;

import java.util.List;

public interface Application {
    /** The directories the application uses, in order. */
    List<DirectoryMapping> getDirectoryMappings();
}
