/*
 * Builds a RequiredGroupCheckerHolder from required-group settings taken from either a connector
 * configuration or a preview request. Both of those overloads only read the same five values and
 * pass them to the shared factory. The server-filter checker is set independently of the local
 * one. The local checker is either Groovy-based or regex-based, never both.
 */
package de.priritor.usersync.api;

import de.priritor.usersync.api.exception.UserSyncRuntimeException;
import de.priritor.usersync.impl.requiredgroups.GroovyBasedRequiredGroupChecker;
import de.priritor.usersync.impl.requiredgroups.RegexBasedRequiredGroupChecker;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckerHolder;
import de.priritor.usersync.impl.requiredgroups.ServerFilterBasedRequiredGroupChecker;
import de.priritor.usersync.rest.entities.PreviewRequiredGroupsEntity;
import de.priritor.usersync.spi.ConnectorConfiguration;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;

public interface RequiredGroupChecker {

    /**
     * Creates a {@link RequiredGroupCheckerHolder} based on the given ConnectorConfiguration.
     */
    @Nonnull
    static RequiredGroupCheckerHolder create(final @Nonnull ConnectorConfiguration configuration) {

        return create(configuration.isUseRequiredConnectorGroupsServerFilter(), configuration.getRequiredConnectorGroupsServerFilter(),
                configuration.isUseRequiredConnectorGroupsGroovy(), configuration.getRequiredConnectorGroupsGroovy(), configuration.getRequiredConnectorGroups());
    }

    /**
     * Creates a {@link RequiredGroupCheckerHolder} based on the given PreviewRequiredGroupsEntity.
     */
    @Nonnull
    static RequiredGroupCheckerHolder create(final @Nonnull PreviewRequiredGroupsEntity previewRequiredGroupsEntity) {

        return create(previewRequiredGroupsEntity.isUseRequiredConnectorGroupsServerFilter(), previewRequiredGroupsEntity.getRequiredConnectorGroupsServerFilter(),
                previewRequiredGroupsEntity.isUseRequiredConnectorGroupsGroovy(), previewRequiredGroupsEntity.getRequiredConnectorGroupsGroovy(),
                previewRequiredGroupsEntity.getRequiredConnectorGroups());
    }

    /**
     * Shared factory: the boolean flags decide which strings are consulted, so a filter or script
     * string is ignored while its flag is false.
     */
    @Nonnull
    static RequiredGroupCheckerHolder create(final boolean useRequiredConnectorGroupsServerFilter, final @Nullable String requiredConnectorGroupsServerFilter,
            final boolean useRequiredConnectorGroupsGroovy, final @Nullable String requiredConnectorGroupsGroovy, final @Nullable List<String> requiredConnectorGroups) {

        // The holder is returned even when no option is active, and then both checkers stay unset.
        final RequiredGroupCheckerHolder requiredGroupCheckerHolder = new RequiredGroupCheckerHolder();

        try {
            if (useRequiredConnectorGroupsServerFilter) {
                // An enabled option with a null or empty value is rejected rather than skipped.
                if (requiredConnectorGroupsServerFilter == null || requiredConnectorGroupsServerFilter.isEmpty()) {
                    throw new UserSyncRuntimeException("Invalid configuration. getRequiredConnectorGroupsServerFilter cannot be null or empty when this option is enabled");
                }
                requiredGroupCheckerHolder.setServerFilterBasedRequiredGroupChecker(new ServerFilterBasedRequiredGroupChecker(requiredConnectorGroupsServerFilter));
            }

            // When Groovy is enabled it takes precedence, and the plain group list is ignored even
            // if it is non-empty.
            if (useRequiredConnectorGroupsGroovy) {
                if (requiredConnectorGroupsGroovy == null || requiredConnectorGroupsGroovy.isEmpty()) {
                    throw new UserSyncRuntimeException("Invalid configuration. getRequiredConnectorGroupsGroovy cannot be null or empty when this option is enabled");
                }
                requiredGroupCheckerHolder.setLocalRequiredGroupChecker(GroovyBasedRequiredGroupChecker.create(requiredConnectorGroupsGroovy));
            } else if (requiredConnectorGroups != null && !requiredConnectorGroups.isEmpty()) {
                requiredGroupCheckerHolder.setLocalRequiredGroupChecker(new RegexBasedRequiredGroupChecker(requiredConnectorGroups));
            }

            return requiredGroupCheckerHolder;
        } catch (Exception e) {
            throw new UserSyncRuntimeException("Failed to create RequiredGroupChecker, this should have been handled during validation", e);
        }
    }

}
