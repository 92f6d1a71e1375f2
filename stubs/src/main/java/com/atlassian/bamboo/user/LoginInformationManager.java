// Host stand-in: the CI server's record of failed logins.
package com.atlassian.bamboo.user;

public interface LoginInformationManager {
    void resetFailedLoginAttemptsCount(String userName);
}
