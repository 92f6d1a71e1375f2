/*
 * Holds up to two optional required-group checkers, one carrying a server-side filter and one that
 * decides locally. Both are set through plain setters and read back as Optionals. Decisions about
 * individual groups come only from the local checker. The server-filter checker counts only toward
 * whether any required-group setup exists.
 */
package de.priritor.usersync.impl.requiredgroups;

import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.RequiredGroupChecker;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RequiredGroupCheckerHolder implements RequiredGroupChecker {

    /**
     * These fields are package-private and unsynchronised. Passing null to a setter clears that
     * checker.
     */
    @Nullable
    ServerFilterBasedRequiredGroupChecker serverFilterBasedRequiredGroupChecker;

    @Nullable
    LocalRequiredGroupChecker localRequiredGroupChecker;

    public void setServerFilterBasedRequiredGroupChecker(@Nullable ServerFilterBasedRequiredGroupChecker serverFilterBasedRequiredGroupChecker) {
        this.serverFilterBasedRequiredGroupChecker = serverFilterBasedRequiredGroupChecker;
    }

    @Nonnull
    public Optional<ServerFilterBasedRequiredGroupChecker> getServerFilterBasedRequiredGroupChecker() {
        return Optional.ofNullable(serverFilterBasedRequiredGroupChecker);
    }

    public void setLocalRequiredGroupChecker(@Nullable LocalRequiredGroupChecker localRequiredGroupChecker) {
        this.localRequiredGroupChecker = localRequiredGroupChecker;
    }

    @Nonnull
    public Optional<LocalRequiredGroupChecker> getLocalRequiredGroupChecker() {
        return Optional.ofNullable(localRequiredGroupChecker);
    }

    /**
     * The local checker decides; without one no group is ruled out here (a server filter has
     * chosen the groups already).
     */
    @Override
    public boolean isRequiredGroup(ConnectorGroup connectorGroup) {
        return localRequiredGroupChecker == null || localRequiredGroupChecker.isRequiredGroup(connectorGroup);
    }

    /**
     * True when either checker is set. With neither set, isRequiredGroup still returns true for
     * every group.
     */
    public boolean hasRequiredGroupsConfigured() {
        return serverFilterBasedRequiredGroupChecker != null || localRequiredGroupChecker != null;
    }
}
