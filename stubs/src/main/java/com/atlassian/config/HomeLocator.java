// Host stand-in: locates the host's home directory.
package com.atlassian.config;

public interface HomeLocator {
    String getHomePath();
}
