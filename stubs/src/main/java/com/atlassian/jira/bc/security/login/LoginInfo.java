// Host stand-in: what the issue tracker records about a user's logins.
package com.atlassian.jira.bc.security.login;

public interface LoginInfo {
    /** How often the user logged in; null before the first login. */
    Long getLoginCount();
}
