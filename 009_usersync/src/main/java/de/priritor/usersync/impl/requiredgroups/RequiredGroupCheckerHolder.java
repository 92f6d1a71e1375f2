package de.priritor.usersync.impl.requiredgroups;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RequiredGroupCheckerHolder {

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

    public boolean hasRequiredGroupsConfigured() {
        return serverFilterBasedRequiredGroupChecker != null || localRequiredGroupChecker != null;
    }
}
