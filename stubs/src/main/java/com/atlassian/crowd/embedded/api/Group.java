// Host stand-in: a group of one of the host's directories.
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
