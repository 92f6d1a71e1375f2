package de.priritor.usersync.impl.requiredgroups;

import de.priritor.usersync.api.RequiredGroupChecker;

import javax.annotation.Nonnull;

public class ServerFilterBasedRequiredGroupChecker implements RequiredGroupChecker {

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
