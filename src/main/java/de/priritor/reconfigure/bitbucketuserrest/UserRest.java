package de.priritor.reconfigure.bitbucketuserrest;

import javax.annotation.Nullable;

/**
 * Looks up a user by the numeric id that bitbucket gives its users.
 */
public interface UserRest {

    /**
     * @param id the numeric user id
     * @param includeInactive true to find inactive users too
     * @return the user, or null if there is none with that id
     */
    @Nullable
    BitbucketRestResult getUserById(int id, boolean includeInactive);
}
