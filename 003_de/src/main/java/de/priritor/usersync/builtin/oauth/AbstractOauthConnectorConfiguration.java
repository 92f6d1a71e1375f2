/*
 * Holds the OAuth client credentials and HTTP timeouts shared by OAuth connector configurations,
 * on top of the general connector settings passed to the super constructor. Jackson builds it
 * through the annotated constructor, where missing timeouts fall back to 20 seconds. initBuilder
 * copies these values back into a builder, so a configuration can be rebuilt from an existing one.
 */
package de.priritor.usersync.builtin.oauth;

import com.fasterxml.jackson.annotation.JsonCreator;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.api.CleanupUsersWithOlderTimestampFunction;
import de.priritor.usersync.api.mapping.AttributeMapping;
import de.priritor.usersync.api.mapping.RegexAndReplacement;
import de.priritor.usersync.spi.AbstractConnectorConfiguration;
import de.priritor.usersync.util.Utils;

import java.util.List;

public abstract class AbstractOauthConnectorConfiguration extends AbstractConnectorConfiguration {
    /**
     * Default timeouts in seconds; the builder also uses them as its initial values, so both paths
     * agree.
     */
    static final int DEFAULT_CONNECT_TIMEOUT = 20;
    static final int DEFAULT_READ_TIMEOUT = 20;


    /**
     * Credentials are stored as given, with no null or empty check. Emptiness is caught later by
     * the connector's validation and token fetch.
     */
    private final String clientId;
    private final String clientSecret;
    private final int connectTimeout;
    private final int readTimeout;

    /**
     * The timeouts are boxed Integers, so an absent JSON value arrives as null and can be told
     * apart from an explicit 0.
     */
    @JsonCreator
    protected AbstractOauthConnectorConfiguration(String name, long directoryId,
                                               CleanupUsersWithOlderTimestampFunction.CleanupBehaviour cleanupBehaviour,
                                               List<AttributeMapping> userAttributeMapping,
                                               String groupAttribute,
                                               List<RegexAndReplacement> groupTransformations,
                                               boolean dropUnmatchedGroups,
                                               List<String> requiredGroups,
                                               AtlasUserAdapter.CopyBehaviour copyBehaviour,
                                               List<String> groupsToAssignAlways,
                                               List<String> groupsToAssignNever,
                                               List<String> groupsToAssignFilter,
                                               List<String> groupsToKeep,
                                               String cronExpression,
                                               String findByAttributeName,
                                               boolean scheduled,
                                               String clientId,
                                               String clientSecret,
                                               Integer connectTimeout,
                                               Integer readTimeout) {
        super(name, directoryId, cleanupBehaviour, userAttributeMapping, groupAttribute,
                groupTransformations, dropUnmatchedGroups, requiredGroups, copyBehaviour,
                groupsToAssignAlways, groupsToAssignNever, groupsToAssignFilter, groupsToKeep,
                cronExpression, findByAttributeName, scheduled);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // Example: a connectTimeout of null gives 20, while 0 is kept as 0.
        this.connectTimeout = connectTimeout == null ? DEFAULT_CONNECT_TIMEOUT : connectTimeout;
        this.readTimeout = readTimeout == null ? DEFAULT_READ_TIMEOUT : readTimeout;
    }
    /**
     * Prefers the current client id and falls back to the legacy value only when the current one
     * is null or empty and the legacy one is not. So ("", "abc") gives "abc", ("x", "abc") gives
     * "x", and (null, null) gives null.
     */
    protected static String migrateClientId(String clientId, String clientIdLegacy) {
        if( !Utils.isNullOrEmpty(clientIdLegacy) && Utils.isNullOrEmpty(clientId)) {
            return clientIdLegacy;
        } else {
            return clientId;
        }
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Calls the super version first so the general fields are copied too, then sets the four OAuth
     * values.
     */
    protected void initBuilder(AbstractOauthConnectorConfigurationBuilder builder) {
        super.initBuilder(builder);
        builder
                .clientId(clientId)
                .clientSecret(clientSecret)
                .connectTimeout(connectTimeout)
                .readTimeout(readTimeout);
    }
}
