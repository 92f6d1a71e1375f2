// Host stand-in: one installed product licence of the issue tracker.
package com.atlassian.jira.license;

public interface LicenseDetails {
    LicensedApplications getLicensedApplications();
}
