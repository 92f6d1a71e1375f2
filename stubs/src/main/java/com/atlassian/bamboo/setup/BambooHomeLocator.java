// Host stand-in: bamboo's home locator, which also knows the shared home (null if there is none).
package com.atlassian.bamboo.setup;

import com.atlassian.config.HomeLocator;

public interface BambooHomeLocator extends HomeLocator {
    String getSharedHomePath();
}
