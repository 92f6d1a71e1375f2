/*
 * Just-in-time connector that never syncs on its own: it accepts the data passed in with a lookup
 * as the found user. Its capability flags turn off sync, scheduling, cleanup configuration, user
 * copying and required groups, while allowing a selectable directory, all directories and custom
 * attributes. The superclass receives the attribute mapping template path at construction.
 */
package de.priritor.usersync.builtin.jit;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.spi.AbstractConnector;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JitConnector extends AbstractConnector<JitConnectorConfiguration> {
    private static final Logger logger = LoggerFactory.getLogger(JitConnector.class);

    protected JitConnector(@Nonnull final ConnectorService connectorService,
            @Nonnull final JitConnectorConfiguration configuration,
            @Nonnull final AtlasUserAdapter atlasUserAdapter,
            final boolean newConnector,
            final long lastUpdated) throws ConfigurationFailedException {
        // The last argument is the path of the attribute mapping template the superclass is given
        // for this connector.
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/JitConnector.json");
    }

    @Override
    @Nonnull
    protected FindUserResult findUser(@Nonnull final String identifier, final MapStructuredData additionalData) {
        // No lookup takes place. The identifier is ignored and the caller's additional data is
        // wrapped as a found result, so the attributes that arrive with the call become the source
        // data. A null argument is passed through as given.
        return FindUserResult.found(additionalData);
    }

    @Nonnull
    @Override
    public Class<JitConnectorConfiguration> getConfigurationClass() {
        return JitConnectorConfiguration.class;
    }

    @Override
    @Nonnull
    public String getTypeDisplayName() {
        return "Just-in-Time";
    }

    @Override
    public List<String> getConnectorAttributes() {
        // There is no fixed attribute list; isAllowCustomConnectorAttributes returns true below.
        return Collections.emptyList();
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return true;
    }

    @Override
    public boolean isCleanupConfigurable() {
        return false;
    }

    @Override
    public boolean isCanCopyUsers() {
        return false;
    }

    @Override
    public boolean isSelectableDirectory() {
        return true;
    }

    @Override
    public boolean isIncludeAllDirectories() {
        return true;
    }

    @Override
    public boolean isCanHaveRequiredGroups() {
        return false;
    }

    @Override
    public boolean isCanSync() {
        // isCanSync and isCanBeScheduled both return false, which matches doSync, where the only
        // action is to report failure.
        return false;
    }

    @Override
    public boolean isCanBeScheduled() {
        return false;
    }

    @Override
    protected void doSync(@Nonnull final SyncFunction syncFunction, @Nonnull final SyncStatusFacade syncStatusFacade) {
        // Marks the run as failed through the status facade, logging with this class's logger,
        // instead of throwing.
        syncStatusFacade.fail("Sync is not supported in this connector", logger);
    }
}
