// Host stand-in: runs operations with a permission the current user may lack.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.permission.Permission;

public interface SecurityService {
    EscalatedSecurityContext withPermission(Permission permission, String reason);
}
