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

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for connector scripts. Its fields are injected by GroovyConnector right after the
 * script is constructed, so they are null inside the constructor.
 */
public abstract class GroovyConnectorCode {
    protected static final Logger logger = LoggerFactory.getLogger(GroovyConnectorCode.class);
    protected GroovyConnector connector;
    /**
     * Each script instance gets its own HTTP helper, created at construction time, before the
     * other fields are injected.
     */
    protected HTTPWrapper http = new HTTPWrapper();
    protected ComponentLocator componentLocator;
    protected AtlasUserAdapter atlasUserAdapter;
    protected ConnectorService connectorService;

    /**
     * This method gets called once right after Groovy Code was instantiated. It is empty per default, but may be overriden by you!
     */
    protected void init() {

    }

    /**
     * Allows Groovy to implement own sync behaviour.
     * <p>
     * This is a convenience method for advanced users. In most cases it should be enough to override {@code findUser} and/or {@code syncSingleUser}.
     *
     * @param sync An object representing the parents sync-object.
     */
    public void sync(SyncWrapper sync) {
        // The default reports failure through the wrapper instead of throwing, so an unimplemented
        // sync ends as a failed sync status.
        sync.fail("Sync is not implemented");
    }

    public FindUserResult findUser(String identifier) {
        return FindUserResult.failed(new NotImplementedException("Single User Sync is not implemented"));
    }

    public FindUserResult findUser(SyncSingleUserWrapper syncSingleUserWrapper) {
        return FindUserResult.failed(new NotImplementedException("findUser(SyncSingleUserWrapper syncSingleUserWrapper) is not implemented"));
    }

    /**
     * The default delegates to the connector's built-in sync. Scripts that only override findUser
     * still get a full single-user sync this way.
     */
    public SyncSingleUserResult syncSingleUser(SyncSingleUserWrapper syncSingleUserWrapper) {
        return connector.syncSingleUserInParent(syncSingleUserWrapper.getIdentifier(), syncSingleUserWrapper.getAdditionalData(), syncSingleUserWrapper.getAttributesToOverride(), syncSingleUserWrapper.getOverridingPrimaryAttribute());
    }

    /**
     * @deprecated This code should never be called directly
     */
    @Nonnull
    public SyncSingleUserResult syncSingleUser(@Nonnull String identifier, @Nullable Map<?, ?> additionalData, @Nullable Map<String, Set<String>> attributesToOverride) throws GroovyConnectorFailedException {
        // fail always throws, so the return null is never reached.
        fail("syncSingleUser() with the old method signature should never be called from the GroovyConnectorCode-class");
        return null;
    }

    protected FindUserResult found(Map<Object, Object> attributes) {
        Map<String, List<String>> attributeMap = GroovyConnectorUtils.convertAllToString(attributes);
        // convertAllToString returns null only for a null map. A null map becomes "not found",
        // while an empty map becomes "found" with no attributes.
        if (attributeMap != null) {
            return FindUserResult.found(StructuredData.create(attributeMap));
        } else {
            return FindUserResult.notFound();
        }
    }

    /**
     * Return this if findUser failed badly because of an unexpected exception.
     * @param cause Exception to add to diagnostics object of {@code FindUserResult}
     * @return A {@code FindUserResult} object representing a failed result
     */
    protected FindUserResult failed(Exception cause) {
        return FindUserResult.failed(cause);
    }

    /**
     * Little helper-method to make it possible to return a failure within a groovy connector returning a simple {@code String} as you can in java.
     * @param message Failure message
     * @return An instance of {@code FindUserResult}
     */
    protected FindUserResult failed(Object message) {
        // message must not be null, because toString is called on it.
        return FindUserResult.failed(message.toString());
    }

    /**
     * Reads a persistent value stored with {@code write}.
     * <p>
     * If no value is found {@code null} will be returned.
     *
     * @param key
     * @return Keys value as String
     */
    @Nullable
    protected String read(String key) {
        return connector.getConnectorStorageValue(key).orElse(null);
    }

    /**
     * Writes a persistent value
     *
     * @param key
     * @param value
     */
    protected void write(String key, Object value) {
        // value must not be null. It is stored as its toString form, so read returns a String even
        // if a number was written.
        connector.setConnectorStorageValue(key, value.toString());
    }

    /**
     * Gets all current key-value pairs.
     * They should be considered read-only.
     * Write operations on this map are not shared.
     *
     * @return Map of key-value pairs.
     */
    protected Map<String, String> readAll() {
        return connector.getAllConnectorStorageValues();
    }

    /**
     * Use this for logging debug-output
     *
     * @param message
     */
    protected void debug(Object message) {
        // The level check avoids calling toString when the level is disabled. message must not be
        // null.
        if (logger.isDebugEnabled()) {
            logger.debug(message.toString());
        }
    }

    /**
     * Use this for logging info-output
     *
     * @param message
     */
    protected void info(Object message) {
        if (logger.isInfoEnabled()) {
            logger.info(message.toString());
        }
    }

    /**
     * Use this for logging warning-output
     *
     * @param message
     */
    protected void warn(Object message) {
        if (logger.isWarnEnabled()) {
            logger.warn(message.toString());
        }
    }

    protected String asJson(Object object) {
        return JSONUtil.asJson(object);
    }

    /**
     * Declared to return nothing, but it always throws, so script code after a fail call is not
     * reached.
     */
    protected void fail(Object message) throws GroovyConnectorFailedException {
        throw new GroovyConnectorFailedException(message.toString());
    }
}
