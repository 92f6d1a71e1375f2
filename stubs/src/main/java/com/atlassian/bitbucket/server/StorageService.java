// Host stand-in: bitbucket's storage service, which knows the shared home.
package com.atlassian.bitbucket.server;

import java.nio.file.Path;

public interface StorageService {
    Path getSharedHomeDir();
}
