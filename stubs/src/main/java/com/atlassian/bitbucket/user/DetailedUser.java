// Host stand-in: a git server user with the details administrators see.
package com.atlassian.bitbucket.user;

import java.util.Date;

public interface DetailedUser {
    /** When the user last logged in; null before the first login. */
    Date getLastAuthenticationTimestamp();
}
