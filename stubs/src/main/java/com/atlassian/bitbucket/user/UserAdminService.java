// Host stand-in: the git server's administration of users.
package com.atlassian.bitbucket.user;

public interface UserAdminService {
    /** The user's details, or null for an unknown user. */
    DetailedUser getUserDetails(String userName);

    /** Lets the user log in with a password again without solving a captcha. */
    void clearCaptchaChallenge(String userName);
}
