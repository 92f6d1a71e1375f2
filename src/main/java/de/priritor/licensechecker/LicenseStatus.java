package de.priritor.licensechecker;

/**
 * The old name of {@link de.priritor.commons.license.LicenseStatus}.
 */
public class LicenseStatus extends de.priritor.commons.license.LicenseStatus {

    /**
     * All three values pass unchanged to the new LicenseStatus constructor.
     */
    public LicenseStatus(boolean licensed, String message, boolean enforced) {
        super(licensed, message, enforced);
    }
}
