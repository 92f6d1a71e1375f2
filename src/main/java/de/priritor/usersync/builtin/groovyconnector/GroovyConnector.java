package de.priritor.usersync.builtin.groovyconnector;

import com.atlassian.sal.api.component.ComponentLocator;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.NotImplementedException;
import de.priritor.usersync.spi.AbstractConnector;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector whose behaviour comes from a compiled Groovy script; a null script yields a connector
 * that fails every operation instead of failing construction.
 */
public class GroovyConnector extends AbstractConnector<GroovyConnectorConfiguration> {

    private static final Logger logger = LoggerFactory.getLogger(GroovyConnector.class);

    private final GroovyConnectorCode groovyCode;

    protected GroovyConnector(
            @Nonnull final ConnectorService connectorService,
            @Nonnull final GroovyConnectorConfiguration configuration,
            @Nullable final GroovyConnectorCode groovyCode,
            @Nonnull final ComponentLocator componentLocator,
            @Nonnull final AtlasUserAdapter atlasUserAdapter,
            boolean newConnector,
            long lastUpdated) throws ConfigurationFailedException {
        // The path names the attribute-mapping template resource loaded for this connector type.
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/GroovyConnector.json");

        // Hand the required objects to the compiled script
        this.groovyCode = groovyCode;
        // A null script is tolerated here so a compilation failure still produces a connector that
        // reports the problem on use.
        if (this.groovyCode == null) {
            logger.warn("Script is null!");
        } else {
            // Fields must be set before init(), because init() is documented to run only after all
            // objects are initialized.
            groovyCode.connector = this;
            groovyCode.componentLocator = componentLocator;
            groovyCode.atlasUserAdapter = atlasUserAdapter;
            groovyCode.connectorService = connectorService;
            groovyCode.init();
        }
    }

    /**
     * Without a script the sync is failed through the status facade rather than by throwing.
     */
    @Override
    protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull final SyncStatusFacade syncStatusFacade) {
        if (groovyCode == null) {
            String msg = "No script available";
            syncStatusFacade.fail(msg,logger);
        } else {
            // The base sync() fails the sync, so only scripts that declare sync(SyncWrapper) do
            // real work.
            groovyCode.sync(new SyncWrapper(syncFunction, syncStatusFacade));
        }
    }

    /**
     * Returns a failed result, not an exception, when there is no script.
     */
    @Override
    @Nonnull
    protected FindUserResult findUser(@Nonnull String identifier, @Nullable MapStructuredData additionalData) {
        if (groovyCode == null) {
            return FindUserResult.failed(new NotImplementedException("No Groovy Code available"));
        }
        // The wrapper overload is preferred; the String overload is used only when the script does
        // not declare the wrapper one.
        if (doesOverrideFindUserWithWrapperParameter()) {
            // Create the SyncSingleUserWrapper-instance to allow the code to modify the attributes
            SyncSingleUserWrapper syncSingleUserWrapper = new SyncSingleUserWrapper(identifier, additionalData, Collections.emptyMap(), null, atlasUserAdapter, attributeTransformerMap.keySet());
            return groovyCode.findUser(syncSingleUserWrapper);
        } else {
            // Fallback to older method
            return groovyCode.findUser(identifier);
        }
    }

    /**
     * 1) If the code declares the deprecated syncSingleUser(identifier, attributes, attributesToOverride),
     * that method is called.
     * Otherwise we fall back to number 2).
     *
     * 2) Call syncSingleUser(syncSingleUserWrapper). If the code does not override it, the work is delegated to the parent implementation.
     */
    @Override
    @Nonnull
    public SyncSingleUserResult syncSingleUser(@Nonnull String identifier,
                                      @Nullable MapStructuredData auxData,
                                      @Nullable Map<String, Set<String>> attributesToOverride,
                                      @Nullable String overridingPrimaryAttribute) {
        // Without a script a failure result is returned and nothing is synced.
        if (groovyCode == null) {
            return SyncSingleUserResult.createFailure("No Groovy Code available");
        } else {
            logger.warn("Groovy Code-class is: {}", groovyCode.getClass().getName());

            // Any exception from the script becomes a failure result, so callers never see it
            // thrown.
            try {
                // The legacy three-argument form wins when declared, even if the wrapper form is
                // also declared, and it does not receive overridingPrimaryAttribute.
                if (doesOverrideSyncSingleUserWithMapParameter()) {
                    // Warn that this Connector uses an outdated Method
                    logger.warn("Groovy Connector {} implements the deprecated SyncSingleUser() method and should be updated", getName());

                    return groovyCode.syncSingleUser(identifier, auxData, attributesToOverride);
                } else {
                    // Create the SyncSingleUserWrapper-instance to allow the code to modify the attributes
                    SyncSingleUserWrapper wrapper = new SyncSingleUserWrapper(identifier, auxData, attributesToOverride, overridingPrimaryAttribute, atlasUserAdapter, attributeTransformerMap.keySet());

                    return groovyCode.syncSingleUser(wrapper);
                }
            } catch (Exception e) {
                // The first stack frame from the class named "groovy.ConnectorCode" gives the
                // script method and line; if none exists, the generic message with the cause is
                // used.
                logger.warn("Connector-Code failed", e);

                // We only want to keep informations from the actual Connector-Code and not Internals!
                for (StackTraceElement traceElement : e.getStackTrace()) {
                    if (traceElement.getClassName().equals("groovy.ConnectorCode")) {
                        return SyncSingleUserResult.createFailure("Connector code failed in method " + traceElement.getMethodName() + " line " + traceElement.getLineNumber() + ": " + e.getMessage());
                    }
                }
                // Do not search for line
                return SyncSingleUserResult.createFailure("Connector-Code failed", e);
            }
        }
    }

    /**
     * Lets the script's default syncSingleUser(SyncSingleUserWrapper) reach the parent's
     * attribute-mapping sync, which the override in this class would otherwise hide.
     */
    @Nonnull
    public SyncSingleUserResult syncSingleUserInParent(@Nonnull String identifier,
                                                            @Nullable MapStructuredData additionalData,
                                                            @Nullable Map<String, Set<String>> attributesToOverride,
                                                            @Nullable String overridingPrimaryAttribute) {
        return super.syncSingleUser(identifier, additionalData, attributesToOverride, overridingPrimaryAttribute);
    }

    @Override
    @Nonnull
    public Class<GroovyConnectorConfiguration> getConfigurationClass() {
        return GroovyConnectorConfiguration.class;
    }

    @Override
    @Nonnull
    public String getTypeDisplayName() {
        return "Groovy Connector";
    }

    @Override
    public List<String> getConnectorAttributes() {
        return Collections.emptyList();
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return true;
    }

    /**
     * Depends on the script, so the answer changes with the compiled code.
     */
    @Override
    public boolean isCanSync() {
        return doesOverrideSync();
    }

    /**
     * True if the script declares any of the single-user hooks, old or new.
     */
    @Override
    public boolean isCanSyncSingleUser() {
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
     * getDeclaredMethod only sees methods declared on the script class itself, so the inherited
     * base defaults never count as overrides.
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
     * Method is more recent and aware of Attribute-overriding etc.
     * @return true if a Method on the GroovyConnectorCode-subclass exists which has the signature
     * (SyncSingleUserWrapper) -> SyncSingleUserResult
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

    /**
     * syncSingleUser() method with this legacy signature is deprecated and should not be used anymore.
     * @return true if a Method on the GroovyConnectorCode-subclass exists which has the signature
     * (String, Map, Map) -> SyncSingleUserResult
     */
    public boolean doesOverrideSyncSingleUserWithMapParameter() {
        if (groovyCode == null) {
            return false;
        }
        try {
            groovyCode.getClass().getDeclaredMethod("syncSingleUser", String.class, Map.class, Map.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Method is legacy and deprecated
     * @return true if a Method on the GroovyConnectorCode-subclass exists which has the signature
     * (String) -> FindUserResult
     */
    public boolean doesOverrideFindUserWithStringParameter() {
        if (groovyCode == null) {
            return false;
        }
        try {
            groovyCode.getClass().getDeclaredMethod("findUser", String.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Method is more recent and aware of Attribute-overriding etc.
     * @return true if a Method on the GroovyConnectorCode-subclass exists which has the signature
     * (SyncSingleUserWrapper) -> FindUserResult
     */
    public boolean doesOverrideFindUserWithWrapperParameter() {
        if (groovyCode == null) {
            return false;
        }
        try {
            groovyCode.getClass().getDeclaredMethod("findUser", SyncSingleUserWrapper.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
