// Host stand-in: the applications a product licence of the issue tracker covers.
package com.atlassian.jira.license;

import com.atlassian.application.api.ApplicationKey;

import java.util.Set;

public interface LicensedApplications {
    Set<ApplicationKey> getKeys();
}
