package com.priritor.atlasplugins.samlsso.userauth;

import javax.annotation.Nonnull;

/**
 * Tells users created by single sign-on apart, by the user attribute CREATED_BY_SAML or by the
 * host-specific marker older versions set, and moves users from the old marker to the attribute.
 */
public interface SamlUserMigrator {

    /**
     * Checks the CREATED_BY_SAML user attribute.
     */
    boolean isCrowdSamlUser(@Nonnull String userid);

    /**
     * Checks the older host-specific marker.
     */
    boolean isLegacySamlUser(@Nonnull String userid);

    /**
     * @return true when the attribute was written
     */
    boolean migrateToCrowdAttribute(@Nonnull String userid);
}
