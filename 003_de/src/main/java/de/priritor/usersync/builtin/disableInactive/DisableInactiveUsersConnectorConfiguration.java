package de.priritor.usersync.builtin.disableInactive;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.api.CleanupUsersWithOlderTimestampFunction;
import de.priritor.usersync.api.mapping.AttributeMapping;
import de.priritor.usersync.spi.AbstractConnectorConfiguration;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class DisableInactiveUsersConnectorConfiguration extends AbstractConnectorConfiguration {

    private final boolean disableUsersWithoutTimestamp;
    private final String maxDurationSinceLastLogin;

    @JsonCreator
    public DisableInactiveUsersConnectorConfiguration(
            @JsonProperty("name") String name,
            @JsonProperty("directoryId") long directoryId,
            @JsonProperty("disableUsersWithoutTimestamp") boolean disableUsersWithoutTimestamp,
            @JsonProperty("maxDurationSinceLastLogin") String maxDurationSinceLastLogin,
            @JsonProperty("cronExpression") String cronExpression,
            @JsonProperty("scheduled") boolean scheduled) {
        super(
                name,
                directoryId,
                CleanupUsersWithOlderTimestampFunction.CleanupBehaviour.NONE,
                Collections.emptyList(),
                "ATTR_GROUPS",
                Collections.emptyList(),
                false,
                Collections.emptyList(),
                AtlasUserAdapter.CopyBehaviour.NONE,
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                cronExpression,
                "ATTR_NAME",
                scheduled);
        this.disableUsersWithoutTimestamp = disableUsersWithoutTimestamp;
        this.maxDurationSinceLastLogin = maxDurationSinceLastLogin;
    }

    @Override
    public DisableInactiveUsersConnectorConfigurationBuilder builder() {
        DisableInactiveUsersConnectorConfigurationBuilder builder = new DisableInactiveUsersConnectorConfigurationBuilder();
        initBuilder(builder);
        builder.maxDurationSinceLastLogin(this.maxDurationSinceLastLogin);
        builder.disableUsersWithoutTimestamp(this.disableUsersWithoutTimestamp);
        return builder;
    }

    @Override
    public DisableInactiveUsersConnectorConfiguration sanitize() {
        DisableInactiveUsersConnectorConfigurationBuilder builder = builder();
        return builder.build();
    }

    public String getMaxDurationSinceLastLogin() {
        return maxDurationSinceLastLogin;
    }

    @Nonnull
    @Override
    public List<AttributeMapping> readDefaultUserAttributeMapping() {
        return Collections.emptyList();
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return "ATTR_NAME";
    }

    public boolean isDisableUsersWithoutTimestamp() {
        return disableUsersWithoutTimestamp;
    }
}
