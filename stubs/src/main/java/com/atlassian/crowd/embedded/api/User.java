// Host stand-in: a user of one of the host's directories.
package com.atlassian.crowd.embedded.api;

import java.security.Principal;

public interface User extends Principal {
    long getDirectoryId();

    boolean isActive();

    String getEmailAddress();

    String getDisplayName();
}
