// Host stand-in: who is logged in for the request the issue tracker serves.
package com.atlassian.jira.security;

public interface JiraAuthenticationContext {
    boolean isLoggedInUser();
}
