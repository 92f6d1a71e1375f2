/*
 * Wraps one identifier string in a final field; the Nonnull annotation documents that the value is
 * present but does not check it.
 */
package de.priritor.usersync.api;

import jakarta.annotation.Nonnull;

public class IdentifierForSingleUserSync {

    private final String identifier;

    public IdentifierForSingleUserSync(@Nonnull final String identifier) {
        this.identifier = identifier;
    }

    public @Nonnull
    String getIdentifier() {
        return identifier;
    }

}
