// Host stand-in: jira's home directory (in a cluster, the shared home).
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome {
    File getHome();
}
