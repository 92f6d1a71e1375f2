package de.priritor.usersync.builtin.groovyconnector;

import com.atlassian.sal.api.component.ComponentLocator;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.HTTPWrapper;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.exception.NotImplementedException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base-Class to be used by the Groovy-Code.
 * Methods to be overridden are:
 * - sync(SyncWrapper)
 */
public abstract class GroovyConnectorCode {

    /**
     * One logger for all scripts, so log lines carry this class name and not the script's.
     */
    protected static final Logger logger = LoggerFactory.getLogger(GroovyConnectorCode.class);

    protected GroovyConnector connector;
    /**
     * Every script instance gets its own HTTPWrapper at construction.
     */
    protected HTTPWrapper http = new HTTPWrapper();
    protected ComponentLocator componentLocator;
    protected AtlasUserAdapter atlasUserAdapter;
    protected ConnectorService connectorService;

    /**
     * This method will be called after all objects have been initialized.
     */
    protected void init() {
    }

    /**
     * This method will be called if a full sync is needed. If there is no implementation for this method, the Connector Code will fail. Take care in the connector editor not to show the sync button.
     * @param sync The {@link SyncWrapper} with all needed methods to call to sync the users. Either return normally to mark the sync as successful or throw some exception in place of calling {@link SyncWrapper#fail(String)}
     */
    public void sync(SyncWrapper sync) {
        // Fails the sync, so a script without sync() never completes one; isCanSync reports false
        // in that case.
        sync.fail("Sync is not implemented");
    }

    /**
     * This method will be called if the Connector needs to synchronize a single user. If there is no implementation for this method, the Connector Code will fail. Take care in the connector editor not to show the syncSingleUser button.
     * @param identifier The user this call is requested for.
     * @return FindUserResult
     */
    public FindUserResult findUser(String identifier) {
        return FindUserResult.failed(new NotImplementedException("Single User Sync is not implemented"));
    }

    /**
     * This method will be called if the Connector needs to synchronize a single user. If there is no implementation for this method, the Connector Code will fail. Take care in the connector editor not to show the syncSingleUser button.
     * @param syncSingleUserWrapper A {@link SyncSingleUserWrapper}-instance containing the provided data
     * @return FindUserResult
     */
    public FindUserResult findUser(SyncSingleUserWrapper syncSingleUserWrapper) {
        return FindUserResult.failed(new NotImplementedException("findUser(SyncSingleUserWrapper syncSingleUserWrapper) is not implemented"));
    }

    /**
     * Gets called if a single user needs to be synced and {@link #findUser} has found a match. A good place to load detailed user info from remote systems.
     * If not overridden will delegate the work to the internal attribute-mapping
     * @param syncSingleUserWrapper A {@link SyncSingleUserWrapper}-instance containing the provided data
     * @return SyncSingleUserResult
     */
    public SyncSingleUserResult syncSingleUser(SyncSingleUserWrapper syncSingleUserWrapper) {
        // Default delegation keeps attribute overriding and the overriding primary attribute
        // working when the script only implements findUser.
        return connector.syncSingleUserInParent(syncSingleUserWrapper.getIdentifier(), syncSingleUserWrapper.getAdditionalData(), syncSingleUserWrapper.getAttributesToOverride(), syncSingleUserWrapper.getOverridingPrimaryAttribute());
    }

    /**
     * Gets called if a single user needs to be synced and {@link #findUser} has found a match. A good place to load detailed user info from remote systems
     * This method is deprecated, because attribute overriding does not work with this signature and there should be a way to update a Connector without its code having to be modified.
     * Implement {@link #syncSingleUser(SyncSingleUserWrapper)} instead.
     * @param identifier The user this call is requested for.
     * @param additionalData Additional data passed along with the sync request.
     * @param attributesToOverride Attributes in the form of Map&lt;String attributeName, Set&lt;String&gt; attributeValues&gt; which will be overridden after the groovy-script has run.
     * @return SyncSingleUserResult
     */
    @Nonnull
    public SyncSingleUserResult syncSingleUser(@Nonnull String identifier, @Nullable Map<?, ?> additionalData, @Nullable Map<String, Set<String>> attributesToOverride) throws GroovyConnectorFailedException {
        // Throwing an exception will force an error in the Parent-method and not get a NoSuchMethodException!
        fail("syncSingleUser() with the old method signature should never be called from the GroovyConnectorCode-class");
        // Unreachable, because fail() always throws.
        return null; // fail() already throws an exception, this just makes the compiler happy
    }

    /**
     * Converts Map&lt;Object, Object&gt; to a FindUserResult.
     * Values are converted to strings, collections to lists of strings.
     * @param attributes Map of attributes
     * @return FindUserResult containing the attributes, or not found if attributes is null
     */
    protected FindUserResult found(Map<Object, Object> attributes) {
        // A null map means not found; an empty map is found with no attributes.
        Map<String, List<String>> attributeMap = GroovyConnectorUtils.convertAllToString(attributes);
        if (attributeMap != null) {
            return FindUserResult.found(StructuredData.create(attributeMap));
        }
        return FindUserResult.notFound();
    }

    protected FindUserResult failed(Exception e) {
        return FindUserResult.failed(e);
    }

    protected FindUserResult failed(Object obj) {
        // obj must be non-null, since toString() is called on it.
        return FindUserResult.failed(obj.toString());
    }

    /**
     * Reads a value from this connector's storage. Value will be available after the next restart, but not when the connector is removed.
     * @param key Key to search
     * @return The stored value or null if no value exists for this key.
     */
    @Nullable
    protected String read(String key) {
        // Missing keys yield null rather than an empty Optional.
        return connector.getConnectorStorageValue(key).orElse(null);
    }

    /**
     * Stores a value in this connector's storage.
     * @param key Key to store the object on
     * @param value Value to store
     */
    protected void write(String key, Object value) {
        // Values are stored as their toString() form, so a stored number reads back as a String;
        // value must be non-null.
        connector.setConnectorStorageValue(key, value.toString());
    }

    /**
     * Gets all values from this connector's storage.
     * @return Key-Value store as a map
     */
    protected Map<String, String> readAll() {
        return connector.getAllConnectorStorageValues();
    }
    /**
     * The level check avoids calling toString() when the level is off; obj must still be non-null
     * for enabled levels.
     */
    protected void debug(Object obj) {
        if (logger.isDebugEnabled()) {
            logger.debug(obj.toString());
        }
    }
    protected void info(Object obj) {
        if (logger.isInfoEnabled()) {
            logger.info(obj.toString());
        }
    }
    protected void warn(Object obj) {
        if (logger.isWarnEnabled()) {
            logger.warn(obj.toString());
        }
    }

    /**
     * Converts an object into JSON
     * @param obj The Object to be converted
     * @return JSON as String
     */
    protected String asJson(Object obj) {
        return JSONUtil.asJson(obj);
    }

    /**
     * Causes the function to fail with an exception
     * @param message The failure message
     */
    protected void fail(Object message) throws GroovyConnectorFailedException {
        // Always throws; message must be non-null.
        throw new GroovyConnectorFailedException(message.toString());
    }
}
