package de.priritor.commons.license;

import javax.annotation.Nullable;

/**
 * The answer of the licence check. Enforced means that an unlicensed app must not do the licensed work.
 */
public class LicenseStatus {

    private final boolean licensed;
    private final String message;
    private final boolean enforced;

    /**
     * The constructor does not tie the message to the licensed flag; keep the message null when
     * licensed, as getMessage documents.
     */
    public LicenseStatus(boolean licensed, @Nullable String message, boolean enforced) {
        this.licensed = licensed;
        this.message = message;
        this.enforced = enforced;
    }

    public boolean isLicensed() {
        return licensed;
    }

    /**
     * Why the app is not licensed; null when it is.
     */
    @Nullable
    public String getMessage() {
        return message;
    }

    public boolean isEnforced() {
        return enforced;
    }
}
