// Host stand-in: the git server's permission checks.
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.user.ApplicationUser;

public interface PermissionService {
    boolean hasGlobalPermission(ApplicationUser user, Permission permission);
}
