// Host stand-in: the kinds of user directories.
package com.atlassian.crowd.embedded.api;

public enum DirectoryType {
    UNKNOWN,
    INTERNAL,
    CONNECTOR,
    CUSTOM,
    DELEGATING,
    CROWD
}
