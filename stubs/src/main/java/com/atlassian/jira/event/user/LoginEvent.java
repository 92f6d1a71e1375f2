// Host stand-in: the issue tracker's event that a user logged in.
package com.atlassian.jira.event.user;

import com.atlassian.jira.user.ApplicationUser;

public class LoginEvent {
    private final ApplicationUser user;

    public LoginEvent(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getUser() {
        return user;
    }
}
