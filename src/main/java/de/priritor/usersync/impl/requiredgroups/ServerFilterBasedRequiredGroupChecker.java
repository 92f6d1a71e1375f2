/*
 * Immutable holder for a custom server filter string. The string is returned exactly as given and
 * is not parsed or validated here.
 */
package de.priritor.usersync.impl.requiredgroups;

import javax.annotation.Nonnull;

public class ServerFilterBasedRequiredGroupChecker {

    private final String customServerFilter;

    public ServerFilterBasedRequiredGroupChecker(
        @Nonnull String customServerFilter
    ) {
        this.customServerFilter = customServerFilter;
    }

    public String getCustomServerFilter() {
        return this.customServerFilter;
    }
}
