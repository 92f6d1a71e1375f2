package de.priritor.reconfigure.api;

import com.atlassian.sal.api.user.UserProfile;

import javax.annotation.Nullable;

/**
 * Gives information about a user.
 */
public interface UserInformationProvider {

    /**
     * @param userProfile the user, null for an anonymous user
     * @return the user information, null for an anonymous user
     */
    @Nullable
    UserInformation getUserInformation(@Nullable UserProfile userProfile);
}
