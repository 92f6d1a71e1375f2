package de.priritor.reconfigure.privilege;

import com.atlassian.sal.api.user.UserProfile;

import javax.annotation.Nullable;

/**
 * Tells whether a user may use the host application, for hosts where this is more than being logged in (licensed
 * product access).
 */
public interface ApplicationPermissionChecker {

    /**
     * @param userProfile the user, null for an anonymous user
     * @return true if the user may use the application
     */
    boolean canUseApplication(@Nullable UserProfile userProfile);
}
