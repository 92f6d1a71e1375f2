// Host stand-in: a CI server user.
package com.atlassian.bamboo.user;

public interface BambooUser {
    String getName();

    boolean isEnabled();
}
