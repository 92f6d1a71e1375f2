package de.priritor.usersync.builtin.disableInactive;

import de.priritor.usersync.spi.AbstractConnectorConfigurationBuilder;

import javax.annotation.Nonnull;

public class DisableInactiveUsersConnectorConfigurationBuilder extends
        AbstractConnectorConfigurationBuilder<DisableInactiveUsersConnectorConfiguration, DisableInactiveUsersConnectorConfigurationBuilder> {

    private boolean disableUsersWithoutTimestamp = false;
    private String maxDurationSinceLastLogin = "30";

    @Nonnull
    @Override
    public DisableInactiveUsersConnectorConfiguration doBuild() {
        return new DisableInactiveUsersConnectorConfiguration(
                name,
                directoryId,
                disableUsersWithoutTimestamp,
                maxDurationSinceLastLogin,
                cronExpression,
                scheduled);
    }

    public DisableInactiveUsersConnectorConfigurationBuilder disableUsersWithoutTimestamp(final boolean disableUsersWithoutTimestamp) {
        this.disableUsersWithoutTimestamp = disableUsersWithoutTimestamp;
        return this;
    }

    @Nonnull
    @Override
    public DisableInactiveUsersConnectorConfigurationBuilder me() {
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public DisableInactiveUsersConnectorConfigurationBuilder maxDurationSinceLastLogin(final String maxDurationSinceLastLogin) {
        this.maxDurationSinceLastLogin = maxDurationSinceLastLogin;
        return this;
    }
}
