// Host stand-in: who is logged in for the request the CI server serves on this thread.
package com.atlassian.bamboo.user;

public interface BambooAuthenticationContext {
    /** The logged-in user, or null. */
    BambooUser getUser();
}
