// Host stand-in: a directory as one application (the host) uses it.
package com.atlassian.crowd.model.application;

import com.atlassian.crowd.embedded.api.Directory;

public interface DirectoryMapping {
    Directory getDirectory();
}
