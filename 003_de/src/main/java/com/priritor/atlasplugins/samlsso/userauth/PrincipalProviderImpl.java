/*
 * Works out which user a SAML login signs in as, and creates, updates or reactivates that user
 * along the way. providePrincipal runs the steps in a fixed order: an optional connector sync
 * through updateFromConnector, then a user-id lookup through the IdP's lookup transformer chain
 * and the directory adapter, then an optional create or update through updateFromSaml, then an
 * optional reactivation through enableUser. Each step can set a running modified flag, which is
 * returned with the principal in PrincipalAndModified. The same AuthenticationTracker goes through
 * every step and collects transformer results, sync and update results, and log messages.
 * Read-only mode skips the connector sync and the SAML update but not the lookup.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.priritor.atlasplugins.samlsso.PluginProperties;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.UnexpectedAtlasUserResultException;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.IdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.RunningIdPConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.retransform.api.AttributeTransformerChain;
import de.priritor.retransform.api.AttributeTransformerChainResult;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotFoundException;

import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and exported under the PrincipalProvider interface, so other
 * modules get this single implementation.
 */
@Component
@ExportAsService({PrincipalProvider.class})
public class PrincipalProviderImpl implements PrincipalProvider {
    private static final Logger logger = LoggerFactory.getLogger(PrincipalProviderImpl.class);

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
            @Nonnull final RunningConfiguration pluginConfiguration,
            @Nonnull final ReadOnlyModeDetector readOnlyModeDetector,
            @Nonnull final AtlasUserAdapter atlasUserAdapter,
            @Nonnull final UserSyncService userSyncService,
            @Nonnull final DirectoryAdapter directoryAdapter,
            @Nonnull final XsrfCheckAvoider xsrfCheckAvoider,
            @Nonnull final SamlUserMigrator samlUserMigrator
    ) {
        this.pluginConfiguration = pluginConfiguration;
        this.readOnlyModeDetector = readOnlyModeDetector;
        this.atlasUserAdapter = atlasUserAdapter;
        // Read once at construction, so a later change to the "enableUserSync" property has no
        // effect on this instance; Boolean.parseBoolean gives false for null or for any value
        // other than "true" in any letter case.
        this.enableUsersync = Boolean.parseBoolean(PluginProperties.get(("enableUserSync")));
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
        // The IdP named in the login picks the per-IdP settings that every later step reads:
        // transformer chains, update method, connector id, and the creation, renaming and
        // reactivation flags.
        final RunningIdPConfiguration runningIdPConfiguration = pluginConfiguration
                .getRunningIdPConfiguration(loginInformation.getIdp());
        if(runningIdPConfiguration == null) {
            throw new UserPreparationException("no config found for IdP " + loginInformation.getIdp(), tracker);
        }

        // The connector sync needs all three conditions: the global flag, an update method of
        // CONNECTOR or CONNECTORANDSAML, and a connector id other than -1. For example, method
        // SAML gives false even when the global flag is true.
        final boolean updateFromConnector =
                this.enableUsersync &&
                (runningIdPConfiguration.getUserUpdateMethod()==IdpConfigurationData.UserUpdateMethod.CONNECTOR ||
                    runningIdPConfiguration.getUserUpdateMethod()==IdpConfigurationData.UserUpdateMethod.CONNECTORANDSAML) &&
                        runningIdPConfiguration.getUserSyncConnector()!=-1;

        final PrincipalAndModified principalAndModifiedFromConnector;

        // Called before any of the connector or SAML writes that follow.
        xsrfCheckAvoider.avoidXsrfCheck();

        // The read-only check comes first, so in read-only mode no sync happens even when
        // updateFromConnector would be true; a null connector result means either skipped or
        // failed.
        if(this.readOnlyModeDetector.isReadOnlyMode()) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Usersync-Lookup is disabled in read-only mode");
            principalAndModifiedFromConnector = null;
        } else if(updateFromConnector) {
            principalAndModifiedFromConnector = this.updateFromConnector(runningIdPConfiguration, loginInformation, tracker);
        } else {
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Updating from Usersync is disabled");
            principalAndModifiedFromConnector = null;
        }

        // Starts true only when the connector returned a user that it modified and that is active.
        // A sync that changed a deactivated user does not count.
        boolean modified = principalAndModifiedFromConnector!=null &&  principalAndModifiedFromConnector.isModifiedAndActive();

        // ###########
        // UserLookup
        // ###########
        final String userIdFromIdP;
        try {
            // The lookup chain reduces the SAML attributes to a user id. getFirst takes the first
            // resulting value, and a null value aborts the login below.
            final AttributeTransformerChainResult userLookupTransformationResult =
                    runningIdPConfiguration.getUserLookupTransformerChain().transform(loginInformation.getAttributes());

            tracker.setUserLookupTransformerChainResult(userLookupTransformationResult);

            // A drop result rejects the login outright, which is different from finding no value.
            if(userLookupTransformationResult.isDrop()) {
                throw new SamlAuthenticationException("User was dropped during transformation", tracker);
            }
            userIdFromIdP = userLookupTransformationResult.getFirst();
        } catch (TransformationFailedException e) {
            throw new SamlAuthenticationException("Transformation for user-lookup-attribute failed", e, tracker);
        }

        if(userIdFromIdP == null) {
            throw new SamlAuthenticationException("Could not resolve userid from loginInformation", tracker);
        }
        tracker.setUserId(userIdFromIdP);

        // The directory lookup uses the IdP's find-by attribute and the two global flags for
        // remote fetching and for triggering Crowd updates; null means no user was found.
        Principal principalForLogin = this.directoryAdapter.findUser(
                runningIdPConfiguration.getFindByAttributeName(),
                userIdFromIdP,
                tracker,
                this.pluginConfiguration.isFetchFromRemoteDirectory(),
                this.pluginConfiguration.isTriggerUpdateOnCrowdDirectories()
        );

        // The connector's user is used only when the directory lookup found nothing; the case is
        // still logged at ERROR level.
        if(principalForLogin==null && principalAndModifiedFromConnector!=null) {
            // fall back to the user returned by the connector sync
            principalForLogin = principalAndModifiedFromConnector.getPrincipal();
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR , "Could not find user, but had a" +
                    " successful User Sync update. Please note, with a future version of SAML SSO login will fail. " +
                    "Please see https://docs.vendor.example/go/userNotFoundButUserSyncSuccess for more information.");
        }

        // With user creation on, a null principal continues. It gets filled only if updateFromSaml
        // runs and creates the user; in read-only mode or with update method CONNECTOR it stays
        // null and is returned that way.
        if(principalForLogin==null && ! runningIdPConfiguration.isEnableUserCreation()) {
            throw new SamlAuthenticationException("User " + userIdFromIdP + " was not found by " +
                    runningIdPConfiguration.getFindByAttributeName(), tracker);
        }

        PrincipalAndModified principalAndModifiedFromSAMLUpdate = null;
        if(this.readOnlyModeDetector.isReadOnlyMode()) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "User-update from SAML-attributes is disabled in read-only-mode");
        } else {
            if (runningIdPConfiguration.getUserUpdateMethod() == IdpConfigurationData.UserUpdateMethod.SAML ||
                    runningIdPConfiguration.getUserUpdateMethod() == IdpConfigurationData.UserUpdateMethod.CONNECTORANDSAML) {
                // Gets the modified flag from the connector step, so the returned result ORs both
                // steps.
                principalAndModifiedFromSAMLUpdate = this.updateFromSaml(
                        runningIdPConfiguration,
                        loginInformation,
                        userIdFromIdP,
                        sdCustomer,
                        principalForLogin,
                        modified,
                        tracker
                );
            }
        }

        // A principal from the SAML step replaces the one from the lookup, because a created or
        // renamed user may differ from it.
        if(principalAndModifiedFromSAMLUpdate!=null && principalAndModifiedFromSAMLUpdate.getPrincipal()!=null) {
            principalForLogin = principalAndModifiedFromSAMLUpdate.getPrincipal();
            modified = modified || principalAndModifiedFromSAMLUpdate.isModifiedAndActive();
        }

        // Reactivation looks the user up by name and runs for any update method whenever the IdP
        // enables it; it only sets modified when it actually activated someone.
        if(principalForLogin!=null && runningIdPConfiguration.isEnableUserReactivation()) {
            final boolean modifiedAndActive = this.enableUser(principalForLogin.getName(), tracker);
            modified = modified || modifiedAndActive;
        }

        return new PrincipalAndModified(principalForLogin, modified);
    }

    /**
     * enable the user without using the IdP-config
     */
    public boolean enableUser(@Nonnull String userid, @Nonnull AuthenticationTracker tracker){
        // Looks up by the "ATTR_NAME" attribute with directory id -1L, so the IdP's find-by
        // attribute and directory settings play no part.
        final AtlasUserReference atlasUserReferenceForEnabler = AtlasUserReference.create("ATTR_NAME", userid, -1L);
        final AtlasUserResult searchResult = this.atlasUserAdapter.readFirstUniqueUser(atlasUserReferenceForEnabler);

        final Optional<AtlasUser> resultingUser = searchResult.getResultingUser();

        if(resultingUser.isPresent()){
            final AtlasUser foundUser = resultingUser.get();
            // Only inactive users are written. The update builds a user carrying just the
            // reference and active=true.
            if(!foundUser.isActive()){
                final AtlasUser userToEnable = AtlasUser.builder()
                        .findBy(foundUser.getReference())
                        .active(true)
                        .build();
                final AtlasUserResult enableResult = this.atlasUserAdapter.update(userToEnable);

                // Returns true only when the update succeeded and reported a change; a failed
                // update is logged at ERROR level but does not throw.
                if(enableResult.isSuccess()){
                    if(enableResult.isModified()){
                        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Enabled user {}", foundUser.getName());
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // The result messages are joined with " / "; when there are none, a fixed
                    // placeholder text is logged instead.
                    final String messages = String.join(" / ", enableResult.getMessages().orElse(Collections.singletonList("no message available")));
                    tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Enabling user {} failed: {}", foundUser.getName(), messages);

                    return false;
                }
            } else{
                return false;
            }
        }

        // No matching user means nothing to enable, so the result is false.
        return false;
    }

    // Checks the Crowd marker first. A user with only the legacy marker is migrated to the Crowd
    // attribute before true is returned, so calling this method can write data.
    public boolean isSAMLUser(@Nonnull String userid){
        final boolean isCrowdSamlUser = this.samlUserMigrator.isCrowdSamlUser(userid);

        if(isCrowdSamlUser){
            return true;
        }

        final boolean isLegacySamlUser = this.samlUserMigrator.isLegacySamlUser(userid);
        if(isLegacySamlUser) {
            this.samlUserMigrator.migrateToCrowdAttribute(userid);
            return true;
        }
        return false;
    }

    // Failures here never throw. A transformer error, a missing lookup value, an unsuccessful sync
    // or a connector exception are each logged at ERROR level and give null, and the login goes on
    // without connector data.
    public PrincipalAndModified updateFromConnector(
            RunningIdPConfiguration idpConfiguration,
            LoginInformation loginInformation,
            AuthenticationTracker tracker){

        final String connectorLookupAttributeValue;
        try {
            final AttributeTransformerChainResult userSyncLookupTransformerResult =
                    idpConfiguration.getUserSyncLookupTransformerChain().transform(loginInformation.getAttributes());
            tracker.setConnectorLookupTransformerChainResult(userSyncLookupTransformerResult);
            // Only the first value of the lookup chain result is sent to the connector.
            connectorLookupAttributeValue = userSyncLookupTransformerResult.getFirst();
        } catch (TransformationFailedException e) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Transformation for usersync-lookup-attribute failed: " + e.getMessage());
            tracker.add(e);
            return null;
        }

        if(connectorLookupAttributeValue == null){
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Could not resolve value for connector-lookup");
            return null;
        }

        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Searching user in connector with attribute {}", connectorLookupAttributeValue);
        final Map<String, Set<String>> attributes = new HashMap<>();
        // Passes the inverse of the reactivation flag. With reactivation on, the value is "false",
        // so the sync may change the user's active state; with reactivation off, the value is
        // "true".
        attributes.put("ATTR_IS_IGNORE_ACTIVE_ON_UPDATE", Collections.singleton(String.valueOf(!idpConfiguration.isEnableUserReactivation())));

        try {
            final AtlasUserResult result = this.userSyncService
                    .syncSingleUser(connectorLookupAttributeValue, attributes, idpConfiguration.getUserSyncConnector());
            tracker.setUpdateFromConnectorResult(result);
            final Optional<AtlasUser> optionalResultingUser = result.getResultingUser();
            // Success alone is not enough; the result must also carry a user, because the caller
            // may use it as the login principal.
            if (result.isSuccess() && optionalResultingUser.isPresent()) {
                final AtlasUser resultingUser = optionalResultingUser.get();
                tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "syncSingleUser was successful: {}", result.getOperation());
                tracker.setUpdateFromConnectorResult(result);

                // Counts as modified only when the sync changed the user and the user ended up
                // active.
                final boolean isModifiedAndActive = result.isModified() && resultingUser.isActive();
                return new PrincipalAndModified(resultingUser, isModifiedAndActive);
            } else {
                final String messages = String.join(" / ", result.getMessages().orElse(Collections.singletonList("undefined error")));
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Updating user from connector failed, result was not SUCCESS or resulting user was not present: {}", messages);
                return null;
            }
        } catch (ConnectorNotFoundException | ConnectorNotAvailableException | ConfigurationFailedException | ConnectorFactoryNotAvailableException e) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Updating user from connector failed: " + e.getMessage());
            tracker.add(e);
            return null;
        }
    }

    // Applies every configured attribute transformer chain and puts each result into the builder
    // under the chain's key. It then merges groups and either creates the user (no principal yet)
    // or updates the existing one. Any drop, transformer failure or unsuccessful adapter result
    // throws.
    public PrincipalAndModified updateFromSaml(
            RunningIdPConfiguration idpConfiguration,
            LoginInformation loginInformation,
            String useridFromIdp,
            boolean sdCustomer,
            Principal principalForLogin,
            boolean alreadyModified,
            AuthenticationTracker tracker
    ) throws SamlAuthenticationException {
        final Map<String, List<String>> attributes = loginInformation.getAttributes();

        final AtlasUserBuilder atlasUserBuilder = AtlasUser.builder();

        final Map<String, AttributeTransformerChainResult> transformerChainResultMap = new HashMap<>();

        for(Map.Entry<String, AttributeTransformerChain> transformationEntry:idpConfiguration.getAttributeTransformerChainMap().entrySet()){
            try {
                final AttributeTransformerChainResult transformerChainResult =
                        transformationEntry.getValue().transform(attributes);
                // The result is recorded before the drop check, but the map reaches the tracker
                // only after the whole loop, so a drop or failure leaves the tracker without these
                // results.
                transformerChainResultMap.put(transformationEntry.getKey(), transformerChainResult);
                if (transformerChainResult.isDrop()) {
                    throw new SamlAuthenticationException("User was dropped during transformation", tracker);
                }

                if(logger.isDebugEnabled()) {
                    logger.debug("Transformed {} to {}", transformationEntry.getKey(), Utils.asJsonString(transformerChainResult));
                }

                // A chain that yields no list sets nothing, so that attribute stays out of the
                // create or update.
                final List<String> resultList = transformerChainResult.getList();
                if(resultList != null) {
                    atlasUserBuilder.with(transformationEntry.getKey(), resultList);
                }
            } catch (TransformationFailedException e) {
                throw new SamlAuthenticationException("Transforming attribute " + transformationEntry.getKey() + "failed", e, tracker);
            }
        }

        tracker.setAttributeTransformerChainResults(transformerChainResultMap);

        // The groups the user gets are ATTR_GROUPS plus one set of defaults. For example,
        // ATTR_GROUPS {a} with ATTR_DEFAULT_GROUPS {b} for a non-customer gives {a, b}; a service
        // desk customer gets the SD customer defaults instead.
        final Set<String> combinedGroups = new HashSet<>();
        atlasUserBuilder.get("ATTR_GROUPS").ifPresent(combinedGroups::addAll);

        if(sdCustomer){
            atlasUserBuilder.get("ATTR_DEFAULT_SD_CUSTOMER_GROUPS")
                    .ifPresent(combinedGroups::addAll);

            // The SD customer default groups are removed from the builder on both branches once
            // merged, so they are not written as a separate attribute.
            atlasUserBuilder.without("ATTR_DEFAULT_SD_CUSTOMER_GROUPS");
        } else {
            atlasUserBuilder.get("ATTR_DEFAULT_GROUPS")
                    .ifPresent(combinedGroups::addAll);

            // Only service desk customers keep the organizations attribute; other users have it
            // stripped.
            atlasUserBuilder.without("JIRA.ATTR_ORGANIZATIONS");

            atlasUserBuilder.without("ATTR_DEFAULT_SD_CUSTOMER_GROUPS");
        }

        // The merged set is written back under ATTR_GROUPS, together with whether missing groups
        // may be created.
        atlasUserBuilder.with("ATTR_GROUPS", combinedGroups);
        atlasUserBuilder.with("ATTR_IS_CREATE_GROUPS", idpConfiguration.isAddNonExistingGroups());
        if(idpConfiguration.isAddNonExistingOrganizations()){
            atlasUserBuilder.with("JIRA.ATTR_ORGANIZATIONS_CREATE", true);
        }

        final AtlasUserResult result;

        // No existing principal means creation: the user is looked up by the IdP's find-by
        // attribute and user id, placed in the directory set for new users, and flagged
        // CREATED_BY_SAML.
        if(principalForLogin == null) {
            final AtlasUser atlasUser = atlasUserBuilder
                    .findBy(idpConfiguration.getFindByAttributeName(), useridFromIdp)
                    .in(idpConfiguration.getDirectoryIdForNewUsers())
                    .with("CREATED_BY_SAML", true)
                    .build();

            result = atlasUserAdapter.create(atlasUser);
            // Creation must succeed and return a user; otherwise the result is logged as JSON at
            // warn level and the login is aborted.
            if (!result.isSuccess() || !result.getResultingUser().isPresent() ) {
                if(logger.isWarnEnabled()) {
                    logger.warn(Utils.asJsonString(result));
                }
                throw new UnexpectedAtlasUserResultException(result, tracker);
            }
            principalForLogin = (Principal) result.getResultingUser().get();
        } else {
            final String userid = principalForLogin.getName();
            final boolean isSAMLUser = this.isSAMLUser(userid);

            final boolean areExistingUsersUpdatable = idpConfiguration.isUpdateExisting();

            // Existing users are updated only if they are SAML users or the IdP allows updating
            // existing users. Otherwise the principal is returned unchanged with the modified flag
            // passed in.
            if (!(isSAMLUser || areExistingUsersUpdatable)) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Not updating existing user {}", userid);
                return new PrincipalAndModified(principalForLogin, alreadyModified);
            }

            // Reloads the user by name to get the stored reference and the admin status that
            // decide the update below.
            final AtlasUserResult readResult = this.atlasUserAdapter.readFirstUniqueUser(
                    AtlasUserReference.create("ATTR_NAME", principalForLogin.getName(), -1L)
            );

            if(!readResult.isSuccess() || !readResult.getResultingUser().isPresent()){
                throw new UnexpectedAtlasUserResultException("Loading user " +
                        principalForLogin.getName() + " failed", readResult, tracker);
            }

            final AtlasUser existingUser = readResult.getResultingUser().get();

            // Groups are removed only for a non-admin SAML user on an IdP that enables group
            // removal; in every other case the existing memberships are kept.
            if (!this.isSAMLUser(userid) || existingUser.isAdminOrSysAdmin() || !idpConfiguration.isRemoveFromGroups()) {
                atlasUserBuilder.with("ATTR_IS_KEEP_GROUPS", true);
            }

            // Active state never comes from SAML attributes on update; reactivation is left to
            // enableUser.
            atlasUserBuilder.without("ATTR_ACTIVE");

            // With renaming enabled, the transformed name becomes the new name. ATTR_NAME itself
            // is always removed, so the update finds the user by the stored reference rather than
            // by the name from SAML.
            if(idpConfiguration.isEnableUserRenaming()) {
                atlasUserBuilder.get("ATTR_NAME")
                        .ifPresent(strings -> atlasUserBuilder.with("ATTR_NEW_NAME", strings));
            }
            atlasUserBuilder.without("ATTR_NAME");
            final AtlasUser userToUpdate = atlasUserBuilder
                    .findBy(existingUser.getReference())
                    .build();

            result = atlasUserAdapter.update(userToUpdate);
        }

        tracker.setUpdateFromSAMLResult(result);

        // Combines the flag passed in with this step's change; unlike the connector step, whether
        // the user is active plays no part here.
        final boolean modified = alreadyModified || result.isModified();

        // Both the create and update paths end here, and an unsuccessful result or one without a
        // user throws instead of returning null.
        if (result.isSuccess() && result.getResultingUser().isPresent()) {
            return new PrincipalAndModified((Principal) result.getResultingUser().get(), modified);
        } else {
            throw new UnexpectedAtlasUserResultException(result, tracker);
        }
    }
}
