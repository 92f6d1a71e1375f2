// Host stand-in: gives the code's reach into one directory.
package com.atlassian.crowd.directory.loader;

import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.embedded.api.Directory;

public interface DirectoryInstanceLoader {
    RemoteDirectory getDirectory(Directory directory);
}
