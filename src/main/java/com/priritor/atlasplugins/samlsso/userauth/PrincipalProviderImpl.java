/*
 * Works out which principal a login through an identity provider resolves to, and reports whether
 * the user record was changed along the way. providePrincipal first lets a User Sync connector
 * update the user, then derives the lookup user id from the login attributes and searches the
 * directory. For SAML configurations it then creates or updates the user from transformed SAML
 * attributes, and it can finally reactivate an inactive user. Read-only mode skips both the
 * connector update and the SAML update. The modified flag is ORed across the connector, SAML and
 * reactivation steps, and the AuthenticationTracker collects progress, results and errors
 * throughout.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.UnexpectedAtlasUserResultException;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.SamlRunningIdPConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.PluginProperties;
import com.priritor.samlwrapper.api.ProgressLogger;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.TransformationResults;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotFoundException;

import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component exported as the PrincipalProvider service; all collaborators come in through
 * the constructor and are held in final fields.
 */
@Component
@ExportAsService({PrincipalProvider.class})
public class PrincipalProviderImpl implements PrincipalProvider {

    private static final Logger logger = LoggerFactory.getLogger(PrincipalProviderImpl.class);
    // Key under which the sdCustomer flag is added to the attributes before the SAML transformers
    // run, as the single string "true" or "false".
    public static final String ATTRIBUTE_SD_CUSTOMER = "ATTR_SD_CUSTOMER";

    private final RunningConfiguration pluginConfiguration;
    private final ReadOnlyModeDetector readOnlyModeDetector;
    private final AtlasUserAdapter atlasUserAdapter;
    private final UserSyncService userSyncService;
    private final DirectoryAdapter directoryAdapter;
    private final XsrfCheckAvoider xsrfCheckAvoider;
    private final SamlUserMigrator samlUserMigrator;

    private final boolean enableUsersync;

    @Autowired
    public PrincipalProviderImpl(
            @Nonnull RunningConfiguration pluginConfiguration,
            @Nonnull ReadOnlyModeDetector readOnlyModeDetector,
            @Nonnull AtlasUserAdapter atlasUserAdapter,
            @Nonnull UserSyncService userSyncService,
            @Nonnull DirectoryAdapter directoryAdapter,
            @Nonnull XsrfCheckAvoider xsrfCheckAvoider,
            @Nonnull SamlUserMigrator samlUserMigrator
    ) {
        this.pluginConfiguration = pluginConfiguration;
        this.readOnlyModeDetector = readOnlyModeDetector;
        this.atlasUserAdapter = atlasUserAdapter;

        // Read once at construction, so later property changes are not seen; Boolean.parseBoolean
        // gives false for a missing (null) property and for anything other than a case-insensitive
        // "true".
        enableUsersync = Boolean.parseBoolean(PluginProperties.get("enableUserSync"));
        this.userSyncService = userSyncService;

        this.directoryAdapter = directoryAdapter;
        this.xsrfCheckAvoider = xsrfCheckAvoider;
        this.samlUserMigrator = samlUserMigrator;
    }

    @Override
    @Nonnull
    public PrincipalAndModified providePrincipal(
            @Nonnull LoginInformation loginInformation,
            boolean sdCustomer,
            @Nonnull AuthenticationTracker tracker
    ) throws SamlAuthenticationException {
        ProgressLogger.log("Trying to load user", tracker);
        // An IdP named in the login information that has no running configuration aborts the login
        // here.
        CommonRunningIdpConfiguration idpConfig = pluginConfiguration.getRunningIdpConfiguration(loginInformation.getIdp());
        if (idpConfig == null) {
            throw new UserPreparationException("no config found for IdP " + loginInformation.getIdp(), tracker);
        }
        // The connector update needs all three conditions: the global User Sync switch, an update
        // method of CONNECTOR or CONNECTORANDSAML, and a connector other than "None".
        boolean updateFromConnector = enableUsersync &&
                (idpConfig.getUserUpdateMethod() == CommonIdpConfigurationData.UserUpdateMethod.CONNECTOR ||
                        idpConfig.getUserUpdateMethod() == CommonIdpConfigurationData.UserUpdateMethod.CONNECTORANDSAML) &&
                !idpConfig.getUserSyncConnector().equals("None");
        // Called even when updateFromConnector is false, because updateWithUserSync also runs the
        // XSRF avoider and logs why no update happened; a null result means no connector user is
        // available.
        PrincipalAndModified principalAndModifiedFromConnector = updateWithUserSync(loginInformation, tracker, idpConfig, updateFromConnector);

        // The connector step counts as a change only when the user was modified and is active
        // afterwards.
        boolean modified = (principalAndModifiedFromConnector != null) && (principalAndModifiedFromConnector.isModifiedAndActive());
        // The lookup id is derived after the connector update, so the directory search below can
        // find a user the connector has just created or changed.
        String userIdFromIdP = extractUserIdFromIdp(loginInformation, tracker, idpConfig);

        ProgressLogger.log("Trying to find user in Directory", tracker);
        Principal principalForLogin = directoryAdapter.findUser(
                idpConfig.getFindByAttributeName(), userIdFromIdP,
                tracker,
                pluginConfiguration.isFetchFromRemoteDirectory(),
                pluginConfiguration.isTriggerUpdateOnCrowdDirectories()
        );
        ProgressLogger.log("Done finding user", tracker);

        // Fallback: when the directory search misses but the connector returned a user, that user
        // is used and the tracker records an error-level notice.
        if ((principalForLogin == null) && (principalAndModifiedFromConnector != null)) {
            principalForLogin = principalAndModifiedFromConnector.getPrincipal();
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Could not find user, but had a successful User Sync update. Please note, with a future version of SAML SSO login will fail. Please see https://docs.vendor.example/go/userNotFoundButUserSyncSuccess for more information.");
        }

        PrincipalAndModified principalAndModifiedFromSAMLUpdate = null;

        // Only SAML configurations can create or update users from attributes; for other
        // configuration types a user that was not found stays null and is returned as null.
        if (idpConfig instanceof SamlRunningIdPConfiguration) {
            SamlRunningIdPConfiguration samlRunning = (SamlRunningIdPConfiguration) idpConfig;

            // With user creation disabled, a missing user ends the login; with it enabled,
            // updateFromSaml creates the user further down.
            if ((principalForLogin == null) &&
                    (samlRunning.isEnableUserCreation() == false)) {
                throw new SamlAuthenticationException("User " + userIdFromIdP + " was not found by " + samlRunning.getFindByAttributeName(), tracker);
            }

            // In read-only mode a missing user is not created even when creation is enabled, so
            // the method returns a null principal.
            if (readOnlyModeDetector.isReadOnlyMode()) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "User-update from SAML-attributes is disabled in read-only-mode");
            } else {
                if ((idpConfig.getUserUpdateMethod() == CommonIdpConfigurationData.UserUpdateMethod.SAML) ||
                        (idpConfig.getUserUpdateMethod() == CommonIdpConfigurationData.UserUpdateMethod.CONNECTORANDSAML)) {
                    principalAndModifiedFromSAMLUpdate = updateFromSaml(samlRunning, loginInformation, userIdFromIdP, sdCustomer, principalForLogin, modified, tracker);
                }
            }
        }

        // The SAML result replaces the principal only when it carries one.
        if ((principalAndModifiedFromSAMLUpdate != null) && (principalAndModifiedFromSAMLUpdate.getPrincipal() != null)) {
            principalForLogin = principalAndModifiedFromSAMLUpdate.getPrincipal();
            modified = (modified) || (principalAndModifiedFromSAMLUpdate.isModifiedAndActive());
        }

        // Reactivation runs on whichever principal was settled on, using its name as the lookup
        // key.
        if ((principalForLogin != null) && (idpConfig.isEnableUserReactivation())) {
            boolean modifiedAndActive = enableUser(principalForLogin.getName(), tracker);
            modified = modified || modifiedAndActive;
        }

        // The principal may be null here, for example for a non-SAML configuration with no user
        // found or in read-only mode.
        return new PrincipalAndModified(principalForLogin, modified);
    }

    @Nullable
    private PrincipalAndModified updateWithUserSync(@Nonnull LoginInformation loginInformation, @Nonnull AuthenticationTracker tracker, CommonRunningIdpConfiguration commonRunningIdpConfiguration, boolean updateFromConnector) throws SamlAuthenticationException {
        PrincipalAndModified principalAndModifiedFromConnector = null;

        // Runs before the read-only check, so it happens on every login.
        xsrfCheckAvoider.avoidXsrfCheck();

        if (readOnlyModeDetector.isReadOnlyMode()) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Usersync-Lookup is disabled in read-only mode");
        } else {
            if (updateFromConnector) {
                ProgressLogger.log("Updating user from connector",tracker);
                principalAndModifiedFromConnector = updateFromConnector(commonRunningIdpConfiguration, loginInformation, tracker);
            } else {
                tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Updating from Usersync is disabled");
            }
        }
        return principalAndModifiedFromConnector;
    }

    @Nonnull
    private String extractUserIdFromIdp(@Nonnull LoginInformation loginInformation, @Nonnull AuthenticationTracker tracker, CommonRunningIdpConfiguration samlRunningIdPConfiguration) throws SamlAuthenticationException {
        AttributeTransformationResult userLookupTransformationResult;
        try {
            userLookupTransformationResult = samlRunningIdPConfiguration.getUserLookUpTransformer().transform(StructuredData.create(loginInformation.getAttributes()));
        } catch (TransformationFailedException e) {
            throw new SamlAuthenticationException("Transformation for user-lookup-attribute failed", e, tracker);
        }

        // The transformer result is stored before the drop check, so a dropped result remains
        // visible on the tracker.
        tracker.setUserLookupTransformerResult(userLookupTransformationResult);

        // Any drop aborts here, while the connector and SAML paths below abort only on isDropAll.
        if (userLookupTransformationResult.isDrop()) {
            String message = userLookupTransformationResult.getMessage();
            if (message == null) {
                message = "User was dropped during transformation";
            }
            throw new SamlAuthenticationException(message, tracker);
        }

        String userIdFromIdP = userLookupTransformationResult.getFirstValue();
        if (userIdFromIdP == null) {
            throw new SamlAuthenticationException("Could not resolve userid from loginInformation", tracker);
        }

        tracker.setUserId(userIdFromIdP);
        return userIdFromIdP;
    }

    // Returns true only when the user exists, is inactive, and an update that reports a
    // modification succeeds. A missing or already active user returns false, and a failed update
    // is logged as an error rather than thrown.
    public boolean enableUser(@Nonnull String userid, @Nonnull AuthenticationTracker tracker) {
        AtlasUserReference atlasUserReference = AtlasUserReference.create("ATTR_NAME", userid, -1L);
        AtlasUserResult searchResult = atlasUserAdapter.readFirstUniqueUser(atlasUserReference);

        Optional<AtlasUser> resultingUser = searchResult.getResultingUser();

        if (resultingUser.isPresent()) {
            AtlasUser foundUser = resultingUser.get();

            if (foundUser.isActive() == false) {
                // The update carries only the found user's reference and the active flag.
                AtlasUser userToEnable = AtlasUser.builder()
                        .findBy(foundUser.getReference())
                        .active(true)
                        .build();
                AtlasUserResult enableResult = atlasUserAdapter.update(userToEnable);
                if (enableResult.isSuccess()) {
                    if (enableResult.isModified()) {
                        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Enabled user {}", foundUser.getName());
                        return true;
                    }
                } else {
                    // Joins the adapter messages, e.g. ["a", "b"] becomes "a / b"; with no
                    // messages the text is "no message available".
                    String messages = String.join(" / ", enableResult.getMessages().orElse(Collections.singletonList("no message available")));
                    tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Enabling user {} failed: {}", foundUser.getName(), messages);
                }
            }

        }
        return false;
    }

    // A user with the legacy marker is migrated to the crowd attribute as a side effect, so this
    // check can write data and is not a pure query.
    public boolean isSAMLUser(@Nonnull String userid) {
        boolean isCrowdSamlUser = samlUserMigrator.isCrowdSamlUser(userid);
        if (isCrowdSamlUser) {
            return true;
        }

        boolean isLegacySamlUser = samlUserMigrator.isLegacySamlUser(userid);
        if (isLegacySamlUser) {
            samlUserMigrator.migrateToCrowdAttribute(userid);
            return true;
        }

        return false;
    }

    @Nullable
    public PrincipalAndModified updateFromConnector(CommonRunningIdpConfiguration idpConfiguration, LoginInformation loginInformation, AuthenticationTracker tracker) throws SamlAuthenticationException {
        AttributeTransformationResult userSyncLookupTransformerResult;
        try {
            userSyncLookupTransformerResult = idpConfiguration.getUserSyncLookupTransformer().transform(StructuredData.create(loginInformation.getAttributes()));
        } catch (TransformationFailedException e) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR,"Transformation for User Sync lookup-attribute failed: " + e.getMessage());
            tracker.add(e);
            return null;
        }

        tracker.setConnectorLookupTransformerResult(userSyncLookupTransformerResult);

        String connectorLookupAttributeValue = userSyncLookupTransformerResult.getFirstValue();

        // A drop-all from the lookup transformer aborts the login, with the transformer's message
        // when it provides one.
        if (userSyncLookupTransformerResult.isDropAll()) {
            String message = userSyncLookupTransformerResult.getMessage();
            if (message == null) {
                message = "User was dropped in User Sync lookup transformation";
            }
            throw new SamlAuthenticationException(message, tracker);
        }

        // No lookup value means nothing can be searched in the connector, so the login goes on
        // without a connector user.
        if (connectorLookupAttributeValue == null) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR,"Could not resolve value for connector-lookup");
            return null;
        }

        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG,"Searching user in connector with attribute {}", connectorLookupAttributeValue);

        Map<String, Set<String>> attributesToOverride = new HashMap<>();
        // When the connector may not change the active state, it is told to ignore it unless
        // reactivation is enabled; reactivation on gives "false" and off gives "true".
        if (!idpConfiguration.isAllowChangingActiveStateOnConnectorUpdate()) {
            attributesToOverride.put("ATTR_IS_IGNORE_ACTIVE_ON_UPDATE", Collections.singleton(String.valueOf(!idpConfiguration.isEnableUserReactivation())));
        }

        MapStructuredData attributeMap = StructuredData.create(loginInformation.getAttributes()).asMap();
        SyncSingleUserResult syncSingleUserResult;
        try {
            // Only the four connector and configuration exceptions are handled here; any other
            // exception propagates to the caller.
            syncSingleUserResult = userSyncService.syncSingleUser(connectorLookupAttributeValue, attributeMap, attributesToOverride, idpConfiguration.getUserSyncConnector());
        } catch (ConnectorNotFoundException | ConnectorNotAvailableException | ConfigurationFailedException | ConnectorFactoryNotAvailableException e) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Updating user from connector failed: " + e.getMessage());
            tracker.add(e);
            return null;
        }

        // The sync result is stored before the drop check, so the tracker still holds it when the
        // login is aborted below.
        tracker.setUpdateFromConnectorResult(syncSingleUserResult);

        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "SyncSingleUserResult has status {}", syncSingleUserResult.getStatus());

        TransformationResults transformationResults = syncSingleUserResult.getTransformationResults();

        // When the connector's transformations drop the whole user, the message of the first
        // dropped attribute met in iteration becomes the error; if none has a message, a generic
        // text is used.
        if ((transformationResults != null) && (transformationResults.isDropAll())) {
            for (AttributeTransformationResult currentResult : transformationResults.getAttributeTransformationResults().values()) {
                if (currentResult.isDropAll()) {
                    if (currentResult.getMessage() != null) {
                        throw new SamlAuthenticationException(currentResult.getMessage(), tracker);
                    }
                }
            }
            throw new SamlAuthenticationException("User was dropped during Attribute-Transformation", tracker);
        }

        AtlasUserResult result = syncSingleUserResult.getUpdateUserResult();

        // A sync without an update result is logged at INFO and returns null, leaving the
        // directory search to decide.
        if (result == null) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "SyncSingleUserResult contained no AtlasUserResult");
            if (logger.isDebugEnabled()) {
                logger.debug("SyncSingleUserResult: {} ", Utils.asJsonString(syncSingleUserResult));
            }
            return null;
        }

        Optional<AtlasUser> optionalResultingUser = result.getResultingUser();

        if (result.isSuccess() && optionalResultingUser.isPresent()) {
            AtlasUser resultingUser = optionalResultingUser.get();
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "syncSingleUser was successful: {}", result.getOperation());
            tracker.setUpdateFromConnectorResult(syncSingleUserResult);
            // A modification counts only if the resulting user is active; for example, a modified
            // but inactive user yields false.
            boolean isModifiedAndActive = result.isModified() && (resultingUser.isActive());
            return new PrincipalAndModified(resultingUser, isModifiedAndActive);
        } else {
            // Failure messages are joined with " / ", with "undefined error" when the result
            // carries none.
            String messages = String.join(" / ", result.getMessages().orElse(Collections.singletonList("undefined error")));
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR,"Updating user from connector failed, result was not SUCCESS or resulting user was not present: {}", messages);
            return null;
        }
    }

    // Builds an AtlasUser from every configured attribute transformer, then either creates the
    // user (no principal yet) or updates the existing one, and returns the resulting user with the
    // ORed modified flag. Drops, transformer failures and unsuccessful adapter results throw.
    public PrincipalAndModified updateFromSaml(SamlRunningIdPConfiguration idpConfiguration, LoginInformation loginInformation, String useridFromIdp, boolean sdCustomer, Principal principalForLogin, boolean alreadyModified, AuthenticationTracker tracker) throws SamlAuthenticationException {
        ProgressLogger.log("Starting user update from SAML-attributes", tracker);
        StructuredData attributes = StructuredData.create(loginInformation.getAttributes());
        // Makes the sdCustomer flag available to every transformer under ATTRIBUTE_SD_CUSTOMER.
        attributes.put(ATTRIBUTE_SD_CUSTOMER, Collections.singletonList(String.valueOf(sdCustomer)));

        AtlasUserBuilder atlasUserBuilder = AtlasUser.builder();
        Map<String, AttributeTransformationResult> transformerResultMap = new HashMap<>();

        for (Map.Entry<String, AttributeTransformer> transformationEntry : idpConfiguration.getAttributeTransformerMap().entrySet()) {
            try {
                AttributeTransformationResult transformerResult = transformationEntry.getValue().transform(StructuredData.create(attributes));
                transformerResultMap.put(transformationEntry.getKey(), transformerResult);

                if (logger.isDebugEnabled()) {
                    logger.debug("Transformed {} to {}", transformationEntry.getKey(), Utils.asJsonString(transformerResult));
                }

                // A drop-all aborts the whole login, while a plain drop only leaves this attribute
                // out of the builder.
                if (transformerResult.isDropAll()) {
                    String message = "User was dropped during transformation";
                    if (transformerResult.getMessage() != null) {
                        message = transformerResult.getMessage();
                    }
                    throw new SamlAuthenticationException(message, tracker);
                }
                if (transformerResult.isDrop() == false) {
                    atlasUserBuilder.with(transformationEntry.getKey(), transformerResult.getValues());
                }
            } catch (TransformationFailedException e) {
                // The catch covers only TransformationFailedException, so the drop exception
                // thrown above passes through with its own message.
                throw new SamlAuthenticationException("Transforming attribute " + transformationEntry.getKey() + "failed", e, tracker);
            }
        }

        // Transformer results reach the tracker only after every transformer has succeeded.
        tracker.setAttributeTransformerResults(transformerResultMap);
        // Default groups are merged with the transformed ATTR_GROUPS in a set, so duplicates
        // collapse; for example, transformed {a, b} plus defaults {b, c} gives {a, b, c}.
        if (sdCustomer) {
            if (!idpConfiguration.getDefaultSDCustomerGroups().isEmpty()) {
                Set<String> combinedGroups = new HashSet<>();
                atlasUserBuilder.get("ATTR_GROUPS").ifPresent(combinedGroups::addAll);
                combinedGroups.addAll(idpConfiguration.getDefaultSDCustomerGroups());
                atlasUserBuilder.with("ATTR_GROUPS", combinedGroups);
            }
        } else {
            if (!idpConfiguration.getDefaultUserGroups().isEmpty()) {
                Set<String> combinedGroups = new HashSet<>();
                atlasUserBuilder.get("ATTR_GROUPS").ifPresent(combinedGroups::addAll);
                combinedGroups.addAll(idpConfiguration.getDefaultUserGroups());
                atlasUserBuilder.with("ATTR_GROUPS", combinedGroups);
            }
            // For users who are not SD customers, the organizations attribute is removed, so
            // organization data is applied only to SD customers.
            atlasUserBuilder.without("JIRA.ATTR_ORGANIZATIONS");
        }

        // The group creation flag is always sent, while organization creation is requested only
        // when enabled.
        atlasUserBuilder.with("ATTR_IS_CREATE_GROUPS", idpConfiguration.isAddNonExistingGroups());
        if (idpConfiguration.isAddNonExistingOrganizations()) {
            atlasUserBuilder.with("JIRA.ATTR_ORGANIZATIONS_CREATE", true);
        }

        AtlasUserResult result;
        // No principal means the user was not found, so a new user is created in the configured
        // directory, marked as created by SAML and set to keep its groups.
        if (principalForLogin == null) {
            ProgressLogger.log("Creating new user", tracker);
            AtlasUser atlasUser = atlasUserBuilder
                    .findBy(idpConfiguration.getFindByAttributeName(), useridFromIdp)
                    .in(idpConfiguration.getDirectoryIdForNewUsers())
                    .with("CREATED_BY_SAML", true)
                    .with("ATTR_IS_KEEP_GROUPS", true)
                    .build();
            result = atlasUserAdapter.create(atlasUser);

            // A failed creation throws here before principalForLogin is read, so the get below
            // always finds a user.
            if (!result.isSuccess() || !result.getResultingUser().isPresent()) {
                if (logger.isWarnEnabled()) {
                    logger.warn(Utils.asJsonString(result));
                }
                throw new UnexpectedAtlasUserResultException(result, tracker);
            }
            principalForLogin = result.getResultingUser().get();

        } else {
            String userid = principalForLogin.getName();

            // An existing user without the SAML marker is left untouched unless updateExisting is
            // set, and the modified flag passed in is returned unchanged.
            if ((!isSAMLUser(userid)) &&
                    !(idpConfiguration.isUpdateExisting())) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Not updating existing user {}", userid);
                return new PrincipalAndModified(principalForLogin, alreadyModified);
            }
            // The user is re-read by name to obtain its reference and admin status for the update.
            AtlasUserResult readResult = atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", principalForLogin.getName(), -1L));
            if (!readResult.isSuccess() || !readResult.getResultingUser().isPresent()) {
                throw new UnexpectedAtlasUserResultException("Loading user " + principalForLogin.getName() + " failed", readResult, tracker);
            }
            AtlasUser existingUser = readResult.getResultingUser().get();

            // Groups are kept for users without the SAML marker, for admins and sysadmins, and
            // whenever removeFromGroups is off; only non-admin SAML users with removeFromGroups on
            // can lose groups.
            if (!isSAMLUser(userid)) {
                atlasUserBuilder.with("ATTR_IS_KEEP_GROUPS", true);
            } else if (existingUser.isAdminOrSysAdmin() || !idpConfiguration.isRemoveFromGroups()) {
                atlasUserBuilder.with("ATTR_IS_KEEP_GROUPS", true);
            }

            // The SAML update never touches the active state; reactivation is left to enableUser.
            atlasUserBuilder.without("ATTR_ACTIVE");

            // With renaming enabled, the transformed ATTR_NAME moves to ATTR_NEW_NAME; ATTR_NAME
            // is removed either way, so the user is found by its reference and not by the new
            // name.
            if (idpConfiguration.isEnableUserRenaming()) {
                atlasUserBuilder.get("ATTR_NAME").ifPresent(strings -> atlasUserBuilder.with("ATTR_NEW_NAME", strings));
            }
            atlasUserBuilder.without("ATTR_NAME");

            AtlasUser userToUpdate = atlasUserBuilder.findBy(existingUser.getReference()).build();
            ProgressLogger.log("Updating user", tracker);
            result = atlasUserAdapter.update(userToUpdate);
        }

        // Both the create and update results reach the tracker before the success check.
        tracker.setUpdateFromSAMLResult(result);
        // Computed before the success check, but used only when the adapter result succeeded and
        // holds a user.
        boolean modified = (alreadyModified) || (result.isModified());
        if (!result.isSuccess() || !result.getResultingUser().isPresent()) {
            throw new UnexpectedAtlasUserResultException(result, tracker);
        }
        return new PrincipalAndModified(result.getResultingUser().get(), modified);
    }
}
