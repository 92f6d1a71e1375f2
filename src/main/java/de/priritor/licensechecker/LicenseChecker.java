/*
 * Keeps the older package name working. It subclasses the newer checker and returns the newer
 * status rewrapped in the old LicenseStatus type, copying the licensed flag, the message and the
 * enforced flag.
 */
package de.priritor.licensechecker;

import com.atlassian.upm.api.license.PluginLicenseManager;

/**
 * The old name of {@link de.priritor.commons.license.LicenseChecker}; it gives the same answer.
 */
public class LicenseChecker extends de.priritor.commons.license.LicenseChecker {

    public LicenseChecker(PluginLicenseManager pluginLicenseManager) {
        super(pluginLicenseManager);
    }

    @Override
    public LicenseStatus checkLicense() {
        final de.priritor.commons.license.LicenseStatus status = super.checkLicense();
        // A new old-type object is built so callers that expect the old LicenseStatus get that
        // type.
        return new LicenseStatus(status.isLicensed(), status.getMessage(), status.isEnforced());
    }
}
