/*
 * Adapts a compiled Groovy script, held as a GroovyConnectorCode instance, to the connector
 * framework of AbstractConnector. The constructor hands the connector itself and several services
 * to the script object, then calls the script's init hook once. Sync, findUser and syncSingleUser
 * calls are routed to the script. Which script method signature gets called depends on reflection
 * over the methods the script's own class declares, and the same reflection drives capability
 * flags such as isCanSync. When no script is present, each routed call returns or reports a
 * failure message instead of throwing.
 */
package de.priritor.usersync.builtin.groovyconnector;

import com.atlassian.sal.api.component.ComponentLocator;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.NotImplementedException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.spi.AbstractConnector;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroovyConnector extends AbstractConnector<GroovyConnectorConfiguration> {
    private static final Logger logger = LoggerFactory.getLogger(GroovyConnector.class);
    /**
     * Null when the factory could not compile the script; every method here that uses it checks
     * for null first.
     */
    private final GroovyConnectorCode groovyCode;

    protected GroovyConnector(@Nonnull ConnectorService connectorService, @Nonnull GroovyConnectorConfiguration configuration, @Nullable GroovyConnectorCode groovyCode, @Nonnull ComponentLocator componentLocator, @Nonnull AtlasUserAdapter atlasUserAdapter, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        // The last argument is the classpath location of this connector type's attribute-mapping
        // template, handed to the parent.
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/GroovyConnector.json");
        this.groovyCode = groovyCode;

        //init
        if (groovyCode == null) {
            logger.warn("Script is null!");
        } else {
            // The fields are assigned before init() so that the script's init can already use the
            // connector, the component locator and the services; calling init first would let it
            // see null fields.
            groovyCode.connector = this;
            groovyCode.componentLocator = componentLocator;
            groovyCode.atlasUserAdapter = atlasUserAdapter;
            groovyCode.connectorService = connectorService;
            groovyCode.init();
        }
    }

    @Override
    protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
        // getSyncStatus() is checked for null before isSimulate() is read; simulated runs are
        // rejected before the script is even looked at.
        if (syncStatusFacade.getSyncStatus() != null && syncStatusFacade.getSyncStatus().isSimulate()) {
            syncStatusFacade.fail("Simulation is not supported yet", logger);
            return;
        }
        if (groovyCode == null) {
            syncStatusFacade.fail("No script available", logger);
            return;
        }

        // Wraps the framework's sync function and status facade so the script reaches both through
        // one object.
        groovyCode.sync(new SyncWrapper(syncFunction, syncStatusFacade));
    }

    @Nonnull
    @Override
    protected FindUserResult findUser(@Nonnull String identifier, @Nullable MapStructuredData additionalData) {
        if (groovyCode == null) {
            return FindUserResult.failed(new NotImplementedException("No Groovy Code available"));
        }
        // A script declaring findUser(SyncSingleUserWrapper) takes precedence; otherwise
        // findUser(String) is called, which falls back to the base class default returning a
        // not-implemented failure when the script does not declare it either.
        if (doesOverrideFindUserWithWrapperParameter()) {
            // A plain lookup has no overrides, so the wrapper gets an empty override map and no
            // overriding primary attribute; the key set of attributeTransformerMap supplies the
            // attribute names.
            SyncSingleUserWrapper syncSingleUserWrapper = new SyncSingleUserWrapper(identifier, additionalData, Collections.emptyMap(), null, atlasUserAdapter, attributeTransformerMap.keySet());
            return groovyCode.findUser(syncSingleUserWrapper);
        } else {
            return groovyCode.findUser(identifier);
        }
    }

    /**
     * Retrieve user-data from external System
     *
     * @param identifier                 A unique identifier, for example an Id-Number or a username
     * @param auxData                    Some additional data to aid in retrieving the users data, for example a companyCode
     * @param attributesToOverride       A map containing for each system-attribute the values that should be used instead of the attribute-values from {@code atlasUser}. Groovy may implement this behaviour itself, it is not needed in the Java Code.
     * @param overridingPrimaryAttribute Name of the system-attribute that should be used instead of the active primary attribute. Groovy may implement this behaviour itself, it is not needed in the Java Code.
     * @param simulate                   Whether or not the user sync should save synced User or just return result of sync
     * @return The (Synchronisation-) Result. Success if synchronisation could be performed.
     */
    @Nonnull
    @Override
    public SyncSingleUserResult syncSingleUser(@Nonnull String identifier, @Nullable MapStructuredData auxData, @Nullable Map<String, Set<String>> attributesToOverride, @Nullable String overridingPrimaryAttribute, boolean simulate) {

        //simulation is not supported by the Groovy connector
        if (simulate) {
            // Checked before the null script, so a simulate request always gets this message.
            return SyncSingleUserResult.createFailure("Simulation is not supported in Groovy Connector");
        }

        if (groovyCode == null) {
            return SyncSingleUserResult.createFailure("No Groovy Code available");
        }
        // Logged at warn level on each call, whether or not the call succeeds.
        logger.warn("Groovy Code-class is: {}", groovyCode.getClass().getName());

        try {
            // The deprecated three-argument signature is checked first, so a script that declares
            // both versions only runs the old one, and overridingPrimaryAttribute is dropped on
            // that path.
            if (doesOverrideSyncSingleUserWithMapParameter()) {
                logger.warn("Groovy Connector {} implements the deprecated SyncSingleUser() method and should be updated", getName());
                return groovyCode.syncSingleUser(identifier, auxData, attributesToOverride);
            }

            SyncSingleUserWrapper wrapper = new SyncSingleUserWrapper(identifier, auxData, attributesToOverride, overridingPrimaryAttribute, atlasUserAdapter, attributeTransformerMap.keySet());
            return groovyCode.syncSingleUser(wrapper);
        } catch (Exception e) {
            logger.warn("Connector-Code failed", e);
            for (StackTraceElement traceElement : e.getStackTrace()) {
                if (traceElement.getClassName().equals("groovy.ConnectorCode")) {
                    return SyncSingleUserResult.createFailure("Connector code failed in method " + traceElement.getMethodName() + " line " + traceElement.getLineNumber() + ": " + e.getMessage());
                }
            }
            // Reached when no frame belongs to the script class, such as a failure inside a
            // library the script called.
            return SyncSingleUserResult.createFailure("Connector-Code failed", e);
        }
    }

    /**
     * The script's default syncSingleUser(SyncSingleUserWrapper) calls this to reach the inherited
     * implementation, since the script object cannot use super on the connector; simulate is fixed
     * to false, matching the rejection of simulation above.
     */
    @Nonnull
    public SyncSingleUserResult syncSingleUserInParent(@Nonnull String identifier, @Nullable MapStructuredData additionalData, @Nullable Map<String, Set<String>> attributesToOverride, @Nullable String overridingPrimaryAttribute) {
        return super.syncSingleUser(identifier, additionalData, attributesToOverride, overridingPrimaryAttribute, false);
    }

    @Nonnull
    @Override
    public Class<GroovyConnectorConfiguration> getConfigurationClass() {
        return GroovyConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getTypeDisplayName() {
        return "Groovy Connector";
    }

    @Nonnull
    @Override
    public List<String> getConnectorAttributes() {
        return Collections.emptyList();
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return true;
    }

    @Override
    public boolean isCanSync() {
        // Full sync and sync result generation are both offered only when the script's class
        // itself declares sync(SyncWrapper).
        return doesOverrideSync();
    }

    @Override
    public boolean isCanGenerateSyncResult() {
        return doesOverrideSync();
    }

    @Override
    public boolean isCanSyncSingleUser() {
        // Single-user sync is offered as soon as the script declares any one of the four entry
        // points.
        return doesOverrideFindUserWithWrapperParameter() || doesOverrideFindUserWithStringParameter() || doesOverrideSyncSingleUser() || doesOverrideSyncSingleUserWithMapParameter();
    }

    @Override
    public boolean isAllowCustomAttributeMapping() {
        return true;
    }

    @Override
    public boolean isAllowGroupConfiguration() {
        return true;
    }

    @Override
    public boolean isCanCopyUsers() {
        return false;
    }

    @Override
    public boolean isAllowSelectingFindByAttribute() {
        return true;
    }

    @Override
    public boolean isCleanupConfigurable() {
        return true;
    }

    @Override
    public boolean isHasProvisioningSettings() {
        return true;
    }

    @Override
    public boolean isSelectableDirectory() {
        return true;
    }

    @Override
    public boolean isIncludeAllDirectories() {
        return true;
    }

    /**
     * getDeclaredMethod only sees methods declared directly on the script's class with these exact
     * parameter types, so the defaults in GroovyConnectorCode never count, and neither does a sync
     * inherited from another script class or one taking Object.
     */
    private boolean doesOverrideSync() {
        if (groovyCode == null) {
            return false;
        }

        try {
            groovyCode.getClass().getDeclaredMethod("sync", SyncWrapper.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Same declared-method check as doesOverrideSync, for the wrapper-based syncSingleUser.
     */
    public boolean doesOverrideSyncSingleUser() {
        if (groovyCode == null) {
            return false;
        }

        try {
            groovyCode.getClass().getDeclaredMethod("syncSingleUser", SyncSingleUserWrapper.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public boolean doesOverrideSyncSingleUserWithMapParameter() {
        if (groovyCode == null) {
            return false;
        }

        try {
            // Map.class matches the declared Map parameters regardless of their generic types,
            // because generics are erased at runtime.
            groovyCode.getClass().getDeclaredMethod("syncSingleUser", String.class, Map.class, Map.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public boolean doesOverrideFindUserWithStringParameter() {
        if (groovyCode == null) {
            return false;
        }

        try {
            // Only matches a parameter declared exactly as String.
            groovyCode.getClass().getDeclaredMethod("findUser", String.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public boolean doesOverrideFindUserWithWrapperParameter() {
        if (groovyCode == null) {
            return false;
        }

        try {
            // Takes precedence over findUser(String) in findUser above.
            groovyCode.getClass().getDeclaredMethod("findUser", SyncSingleUserWrapper.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
