// Host stand-in: a wiki user.
package com.atlassian.confluence.user;

public interface ConfluenceUser {
    String getName();
}
