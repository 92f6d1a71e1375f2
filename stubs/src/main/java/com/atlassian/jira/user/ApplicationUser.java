// Host stand-in: an issue tracker user.
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getName();

    boolean isActive();
}
