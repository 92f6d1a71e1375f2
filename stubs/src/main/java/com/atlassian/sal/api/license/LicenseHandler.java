// Host stand-in: the host product's own licence data.
package com.atlassian.sal.api.license;

public interface LicenseHandler {
    String getServerId();
}
