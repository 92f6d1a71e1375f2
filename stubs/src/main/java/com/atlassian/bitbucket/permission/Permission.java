// Host stand-in: the git server's global permissions.
package com.atlassian.bitbucket.permission;

public enum Permission {
    /**
     * Only SYS_ADMIN here; Bitbucket's enum has many more permissions.
     */
    SYS_ADMIN
}
