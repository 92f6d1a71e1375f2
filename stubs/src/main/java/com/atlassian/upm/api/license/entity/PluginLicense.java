// Host stand-in: an add-on licence.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;
import org.joda.time.DateTime;

public interface PluginLicense {
    Option<Integer> getEdition();

    LicenseType getLicenseType();

    Option<DateTime> getMaintenanceExpiryDate();

    Option<String> getSupportEntitlementNumber();

    boolean isEvaluation();

    boolean isValid();
}
