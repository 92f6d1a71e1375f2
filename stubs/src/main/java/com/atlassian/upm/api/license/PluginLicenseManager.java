// Host stand-in: the licence of the calling add-on, as the host's add-on manager keeps it.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();

    String getPluginKey();
}
