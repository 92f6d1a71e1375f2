/*
 * Checks that LicenseChecker reports the app as unlicensed and enforced, both when the host
 * license manager has no licence and when it hands over one that is not valid. The same verdict is
 * expected from the LicenseChecker in package de.priritor.licensechecker.
 */
package de.priritor.commons.license;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import examplehost.HostPluginLicenseManager;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseCheckerTest {

    /**
     * Plugin key that both license managers report for themselves.
     */
    private static final String PLUGIN_KEY = "com.priritor.atlasplugins.samlsso";

    @Test
    void withoutALicenceFromTheHostTheAppIsUnlicensedAndEnforced() {
        // This host license manager is built from the key alone and supplies no licence here.
        final LicenseStatus status = new LicenseChecker(new HostPluginLicenseManager(PLUGIN_KEY)).checkLicense();

        assertFalse(status.isLicensed());
        assertTrue(status.isEnforced());
        // Even an unlicensed status carries a message to show.
        assertNotNull(status.getMessage());

        // The class of the same name in de.priritor.licensechecker is checked against the same
        // host manager and must agree.
        final de.priritor.licensechecker.LicenseStatus oldStatus =
                new de.priritor.licensechecker.LicenseChecker(new HostPluginLicenseManager(PLUGIN_KEY)).checkLicense();
        assertFalse(oldStatus.isLicensed());
        assertTrue(oldStatus.isEnforced());
    }

    @Test
    void aLicenceThatIsNotValidDoesNotLicense() {
        // A commercial, non-evaluation licence with edition 10, whose maintenance ended one day
        // ago and whose isValid is false.
        final PluginLicense invalidLicense = new PluginLicense() {
            @Override
            public Option<Integer> getEdition() {
                return Option.some(10);
            }

            @Override
            public LicenseType getLicenseType() {
                return LicenseType.COMMERCIAL;
            }

            @Override
            public Option<DateTime> getMaintenanceExpiryDate() {
                return Option.some(new DateTime().minusDays(1));
            }

            @Override
            public Option<String> getSupportEntitlementNumber() {
                return Option.none();
            }

            @Override
            public boolean isEvaluation() {
                return false;
            }

            @Override
            public boolean isValid() {
                return false;
            }
        };
        // A license manager that always returns the licence above for PLUGIN_KEY.
        final PluginLicenseManager manager = new PluginLicenseManager() {
            @Override
            public Option<PluginLicense> getLicense() {
                return Option.some(invalidLicense);
            }

            @Override
            public String getPluginKey() {
                return PLUGIN_KEY;
            }
        };

        // A licence that is present does not make the app licensed when the licence itself is not
        // valid.
        final LicenseStatus status = new LicenseChecker(manager).checkLicense();
        assertFalse(status.isLicensed());
        assertTrue(status.isEnforced());
    }
}
