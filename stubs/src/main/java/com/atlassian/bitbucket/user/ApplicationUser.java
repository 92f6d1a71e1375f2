// Host stand-in: a bitbucket user.
package com.atlassian.bitbucket.user;

public interface ApplicationUser {
    int getId();

    String getName();

    String getDisplayName();

    String getEmailAddress();
}
