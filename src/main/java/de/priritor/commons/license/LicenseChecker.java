/*
 * Decides whether this app is licensed in three steps, stopping at the first failure: the host's
 * licence manager must answer for the key read from plugin.properties, a licence must be
 * installed, and it must be valid. Each failure gives an unlicensed status with a reason for the
 * user, and passing all three gives a licensed status with no message.
 */
package de.priritor.commons.license;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Asks the host's licence manager whether this app is licensed: only a present and valid licence for this app's
 * key counts. The check is made on every call and is always enforced.
 */
@Named("licenseChecker")
public class LicenseChecker {

    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public LicenseChecker(@ComponentImport PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public LicenseStatus checkLicense() {
        final String pluginKey = PluginProperties.get("pluginkey");
        // A key missing from plugin.properties is null here. That matches no non-null key of the
        // manager, so the app then counts as unlicensed.
        if (!Objects.equals(pluginKey, pluginLicenseManager.getPluginKey())) {
            return unlicensed("The licence manager answers for " + pluginLicenseManager.getPluginKey()
                    + ", not for this app (" + pluginKey + ").");
        }
        final Option<PluginLicense> license = pluginLicenseManager.getLicense();
        if (!license.isDefined()) {
            return unlicensed("No licence is installed for this app. Please add a valid licence in the app manager.");
        }
        if (!license.get().isValid()) {
            return unlicensed("The licence of this app is not valid. Please check it in the app manager.");
        }
        return new LicenseStatus(true, null, true);
    }

    private static LicenseStatus unlicensed(String message) {
        return new LicenseStatus(false, message, true);
    }
}
