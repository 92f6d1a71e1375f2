/*
 * Checks one identity-provider configuration, together with the global configuration data, and
 * collects every finding into one ValidationResult instead of stopping at the first problem. Field
 * findings are filed under the property name they concern. Certificates, attribute
 * transformations, group lists and organizations get nested results indexed by list position.
 * Three collaborators back the checks: the SAML wrapper's certificate utility parses each PEM, the
 * directory adapter answers group-existence queries, and the user-sync service lists available
 * connectors. The only state kept between calls is these collaborators, taken in the constructor.
 */
package com.priritor.atlasplugins.samlsso.configuration.validation;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.userauth.DirectoryAdapter;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;

import de.priritor.cert.api.CertUtil;
import de.priritor.cert.api.CertificateCheckResult;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.UserSyncService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(IdpConfigurationDataValidator.class)
public class IdpConfigurationDataValidator {

    /**
     * Result key for all findings about the attribute used to find a user; it is public so callers
     * can look those findings up by the same key.
     */
    public static final String FIND_BY_ATTRIBUTE_NAME = "findByAttributeName";

    /**
     * Result key for connector findings; it matches the property name userSyncConnectorUID on the
     * IdP configuration.
     */
    public static final String USER_SYNC_CONNECTOR = "userSyncConnectorUID";

    /**
     * Taken from the SAML wrapper once at construction; validate uses it to parse and check each
     * configured certificate PEM.
     */
    private final CertUtil certUtil;
    private final static Logger logger = LoggerFactory.getLogger(IdpConfigurationDataValidator.class);

    public static final String KEY_REGEX = "regex";
    public static final String KEY_REPLACEMENT = "replacement";
    public static final String MSG_REPLACEMENT_EMPTY = "Replacement must not be empty";
    public static final String MSG_NO_NAME = "IdP name must be set";
    public static final String MSG_CERT_INVALID = "Certificate invalid: ";
    public static final String MSG_CERT_EXPIRED = "This Certificate is expired.";
    public static final String MSG_ENTITY_ID_REQUIRED = "EntityID/Issuer must be set";
    public static final String MSG_SSO_POST_URL_NOT_SET = "IdP POST URL is not set for SingleSignOn";
    public static final String MSG_SSO_POST_URL_WRONG = "IdP POST URL does not start with http(s) for SingleSignOn";
    public static final String MSG_SSO_REDIRECT_URL_NOT_SET = "IdP Redirect URL is not set for SingleSignOn";
    public static final String MSG_SSO_REDIRECT_URL_WRONG = "IdP Redirect URL does not start with http(s) for SingleSignOn";
    public static final String MSG_SSO_BINDING_WRONG = "Binding type for SingleSignOn not selected";
    public static final String MSG_SLO_POST_URL_NOT_SET = "IdP POST URL is not set for Single Logout";
    public static final String MSG_SLO_POST_URL_WRONG = "IdP POST URL does not start with http(s) for Single Logout";
    public static final String MSG_SLO_REDIRECT_URL_NOT_SET = "IdP Redirect URL is not set for Single Logout";
    public static final String MSG_SLO_REDIRECT_URL_WRONG = "IdP Redirect URL does not start with http(s) for Single Logout";
    public static final String MSG_SLO_BINDING_WRONG = "Binding type for SingleSignOn not selected for Single Logout";
    public static final String MSG_NOT_EMPTY = "This field must not be emtpy";


    private final DirectoryAdapter directoryAdapter;
    private final UserSyncService userSyncService;

    /**
     * Only the wrapper's certificate utility is kept, so the wrapper itself is not held after
     * construction.
     */
    @Autowired
    public IdpConfigurationDataValidator(@ComponentImport SAMLWrapper samlWrapper, DirectoryAdapter directoryAdapter, UserSyncService userSyncService, de.priritor.atlasuser.api.directory.DirectoryAdapter atlasDirectoryAdapter) {
        this.certUtil = samlWrapper.getCertUtil();
        this.directoryAdapter = directoryAdapter;
        this.userSyncService = userSyncService;
    }

    /**
     * Runs every check in a fixed order, and no check short-circuits the others, so a config with
     * several problems reports all of them. attributeTransformations may be null because each use
     * is guarded. The certificate list, the authn-context lists, userSyncLookupTransformation and,
     * for SAML-based update methods, the group and organization lists are dereferenced without
     * null checks.
     */
    public ValidationResult validate(SamlIdpConfigurationData idpConfig, ConfigurationData configurationData) {
        ValidationResult result = ValidationResult.create();

        // Null or below 1 is rejected, so an id of 0 is reported and 1 passes. Weight below, by
        // contrast, accepts 0.
        if (idpConfig.id == null || idpConfig.id < 1) {
            result.add("id", "ID must be > 0", null);
        }
        if (idpConfig.weight == null || idpConfig.weight < 0) {
            result.add("weight", "Weight must be => 0", null);
        }

        // The trim makes a whitespace-only entity ID such as "  " count as missing.
        if (idpConfig.idpId == null || idpConfig.idpId.trim().isEmpty()) {
            result.add("idpId", MSG_ENTITY_ID_REQUIRED, null);
        }

        String postBindingURL = idpConfig.postBindingURL;
        String redirectBindingURL = idpConfig.redirectBindingURL;
        // Switching on a null binding throws NullPointerException in Java, so selectedLoginBinding
        // must be set. Any value other than POST or REDIRECT falls to the default branch.
        switch (idpConfig.selectedLoginBinding) {
            case POST:
                if (postBindingURL == null || postBindingURL.isEmpty()) {
                    logger.debug(MSG_SSO_POST_URL_NOT_SET);
                    result.add("postBindingURL", MSG_SSO_POST_URL_NOT_SET, null);
                }
                if (postBindingURL != null && !postBindingURL.startsWith("http")) {
                    logger.debug(MSG_SSO_POST_URL_WRONG);
                    result.add("postBindingURL", MSG_SSO_POST_URL_WRONG, null);
                }
                break;

            case REDIRECT:
                if (redirectBindingURL == null || redirectBindingURL.isEmpty()) {
                    logger.debug(MSG_SSO_REDIRECT_URL_NOT_SET);
                    result.add("redirectBindingURL", MSG_SSO_REDIRECT_URL_NOT_SET, null);
                }
                if (redirectBindingURL != null && !redirectBindingURL.startsWith("http")) {
                    logger.debug(MSG_SSO_REDIRECT_URL_WRONG);
                    result.add("redirectBindingURL", MSG_SSO_REDIRECT_URL_WRONG, null);
                }
                break;

            // This error is added to the result as a whole rather than to a field, since no URL
            // field applies.
            default:
                logger.debug(MSG_SSO_BINDING_WRONG);
                result.addError(MSG_SSO_BINDING_WRONG);
        }

        // Additional authentication combined with the POST login binding needs the SameSite
        // session-cookie option. The text goes in the third slot, the one this file fills with
        // advisory notes, and the second stays null.
        if (idpConfig.enableAdditionalAuthentication
          && idpConfig.selectedLoginBinding == SAMLWrapper.Binding.POST
          && !configurationData.setSameSiteAttributeOnSessionCookie) {
            result.add("enableAdditionalAuthentication", null, "Additional authentication requires that the session-cookie is set with SameSite=NONE. One way to achieve this is to enable it under Advanced.");
        }

        // This is advisory too. Signed requests are only flagged when the metadata omits the
        // signing certificate.
        if (idpConfig.signRequests && !configurationData.includeSigningCertificateInMetadata) {
            result.add("signRequests", null, "The SAML metadata does not include the request signing certificate of the SAML Single Sign On addon. " +
              "<br/>It may be necessary to enable <i>Include Signing Certificate in Metadadata</i> in the Service Provider-tab and reload the metadata on the Identity Provider.");
        }

        // Single Logout
        if (idpConfig.selectedLogoutBinding != SamlIdpConfigurationData.LogoutBinding.DISABLE) {
            String postBindingLogoutURL = idpConfig.postBindingLogoutURL;
            String postBindingLogoutResponseURL = idpConfig.postBindingLogoutResponseURL;
            String redirectBindingLogoutURL = idpConfig.redirectBindingLogoutURL;
            String redirectBindingLogoutResponseURL = idpConfig.redirectBindingLogoutResponseURL;

            switch (idpConfig.selectedLogoutBinding) {
                case POST:
                    if (postBindingLogoutURL == null || postBindingLogoutURL.isEmpty()) {
                        result.add("postBindingLogoutURL", MSG_SLO_POST_URL_NOT_SET, null);
                        logger.debug(MSG_SLO_POST_URL_NOT_SET);
                    }
                    // As with login, an empty logout URL gets both the not-set and the
                    // wrong-prefix message.
                    if (postBindingLogoutURL != null && !postBindingLogoutURL.startsWith("http")) {
                        logger.debug(MSG_SLO_POST_URL_WRONG);
                        result.add("postBindingLogoutURL", MSG_SLO_POST_URL_WRONG, null);
                    }
                    // The response URL is optional: null passes, but any non-null value, including
                    // "", must start with "http".
                    if (postBindingLogoutResponseURL != null && !postBindingLogoutResponseURL.startsWith("http")) {
                        logger.debug(MSG_SLO_POST_URL_WRONG);
                        result.add("postBindingLogoutResponseURL", MSG_SLO_POST_URL_WRONG);
                    }
                    break;

                case REDIRECT:
                    if (redirectBindingLogoutURL == null || redirectBindingLogoutURL.isEmpty()) {
                        result.add("redirectBindingLogoutURL", MSG_SLO_REDIRECT_URL_NOT_SET, null);
                        logger.debug(MSG_SLO_REDIRECT_URL_NOT_SET);
                    }
                    if (redirectBindingLogoutURL != null && !redirectBindingLogoutURL.startsWith("http")) {
                        logger.debug(MSG_SLO_REDIRECT_URL_WRONG);
                        result.add("redirectBindingLogoutURL", MSG_SLO_REDIRECT_URL_WRONG, null);
                    }
                    // Same rule as for POST: a null response URL is accepted and a non-null one
                    // needs the http prefix.
                    if (redirectBindingLogoutResponseURL != null && !redirectBindingLogoutResponseURL.startsWith("http")) {
                        logger.debug(MSG_SLO_REDIRECT_URL_WRONG);
                        result.add("redirectBindingLogoutResponseURL", MSG_SLO_REDIRECT_URL_WRONG, null);
                    }
                    break;

                default:
                    logger.debug(MSG_SLO_BINDING_WRONG);
                    result.addError(MSG_SLO_BINDING_WRONG);
            }

            // Logout enabled while redirection is set to NO_REDIRECTION yields an advisory note on
            // the binding field, not an error.
            if (configurationData.overrideLoggedOutUrlMethod == RunningConfiguration.OverrideLoggedOutUrlMethod.NO_REDIRECTION) {
                result.add("selectedLogoutBinding", null, "Single Logout will not work until logout redirection is enabled in the Redirection tab.");
            }
        }

        // Name
        if (idpConfig.name == null || idpConfig.name.trim().isEmpty()) {
            logger.debug(MSG_NO_NAME);
            result.add("name", MSG_NO_NAME, null);
        }

        // Certificates
        ValidationResult certResult = ValidationResult.create();
        result.add("certificates", certResult);
        // An empty list only produces a warning, so a configuration without certificates can still
        // pass validation.
        if (idpConfig.certificates.isEmpty()) {
            certResult.addWarning("Since you have not configured a certificate for this IdP yet, SAML responses will not be validated! " +
              "Leaving this empty in your production environment is a major security vulnerability!");
        }
        for (int i = 0; i < idpConfig.certificates.size(); i++) {
            String certPem = idpConfig.certificates.get(i);
            // A null or empty entry is marked invalid, but the loop still passes it to
            // certUtil.check. A single index can therefore collect more than one entry.
            if (certPem == null || certPem.length() == 0)
                certResult.add(i, ValidationResult.create(ValidationMessage.create(MSG_CERT_INVALID), null));

            CertificateCheckResult certCheck = certUtil.check(certPem, null);

            // Only a parsed certificate is judged. An invalid one goes in the error slot and an
            // expired one in the second slot, so one certificate can be both.
            if (certCheck.isCertSet() && !certCheck.isValid())
                certResult.add(i, ValidationResult.create(ValidationMessage.create(MSG_CERT_INVALID), null));
            if (certCheck.isCertSet() && certCheck.isExpired())
                certResult.add(i, ValidationResult.create(null, ValidationMessage.create(MSG_CERT_EXPIRED)));
        }

        // Relay State
        if (idpConfig.relayStateParameterName == null || idpConfig.relayStateParameterName.isEmpty()) {
            result.add("relayStateParameterName", MSG_NOT_EMPTY, null);
        }

        // User Sync
        if (idpConfig.userUpdateMethod == SamlIdpConfigurationData.UserUpdateMethod.CONNECTOR
                || idpConfig.userUpdateMethod == SamlIdpConfigurationData.UserUpdateMethod.CONNECTORANDSAML
        ) {
            if (userSyncService.getAvailableConnectorNamesAndUniqueIds().isEmpty()) {
                result.add(USER_SYNC_CONNECTOR , "No UserSync connectors are configured, please configure UserSync first.", null);
            } else if ("None".equals(idpConfig.userSyncConnectorUID)) {
                result.add(USER_SYNC_CONNECTOR , "You have to choose the connector that corresponds with your IdP to use this functionality.", null);
            } else if (userSyncService.getAvailableConnectorNamesAndUniqueIds().stream().noneMatch(connector -> connector.getValue().equals(idpConfig.userSyncConnectorUID))) {
                result.add(USER_SYNC_CONNECTOR , "The configured connector is no longer available, probably it got deleted. Please finish/fix the UserSync configuration first before enabling this functionality.", null);
            }
        }

        // Creating users requires username, email address and full name to be mapped.
        if (idpConfig.userUpdateMethod == SamlIdpConfigurationData.UserUpdateMethod.SAML &&
          idpConfig.enableUserCreation &&
          idpConfig.attributeTransformations != null
        ) {
            List<String> validationErrors = new ArrayList<>();
            if (idpConfig.attributeTransformations.stream().filter(t -> t.source.type == Source.Type.UNMAPPED).anyMatch(t -> "ATTR_NAME".equals(t.target.name))) {
                validationErrors.add("Username");
            }
            if (idpConfig.attributeTransformations.stream().filter(t -> t.source.type == Source.Type.UNMAPPED).anyMatch(t -> "ATTR_EMAIL".equals(t.target.name))) {
                validationErrors.add("Email Address");
            }
            if (idpConfig.attributeTransformations.stream().filter(t -> t.source.type == Source.Type.UNMAPPED).anyMatch(t -> "ATTR_FULLNAME".equals(t.target.name))) {
                validationErrors.add("Full Name");
            }
            if (!validationErrors.isEmpty()) {
                result.add("enableUserCreation", "Attributes: " + String.join(", ", validationErrors) + " must be mapped (above) to allow to create users!");
            }
        }

        // Both group checks here only add advisories, and both apply only to the SAML update
        // method.
        if (idpConfig.userUpdateMethod == SamlIdpConfigurationData.UserUpdateMethod.SAML) {
            if (idpConfig.addNonExistingGroups && idpConfig.attributeTransformations != null) {
                if (idpConfig.attributeTransformations.stream().filter(t -> t.source.type == Source.Type.UNMAPPED).anyMatch(t -> "ATTR_GROUPS".equals(t.target.name))) {
                    result.add("addNonExistingGroups", null, "Attribute Groups must be mapped (above) to create groups.");
                }
            }
            if (idpConfig.removeFromGroups && idpConfig.attributeTransformations != null) {
                // The remove-from-groups note fires only if no default groups for new users are
                // set and the groups target is unmapped.
                if (idpConfig.groupsForNewUsers.isEmpty() && idpConfig.attributeTransformations.stream().filter(t -> t.source.type == Source.Type.UNMAPPED).anyMatch(t -> "ATTR_GROUPS".equals(t.target.name))) {
                    result.add("removeFromGroups", null, "Attribute Groups must be mapped (above) to determine if group memberships need to be changed.");
                }
            }
        }

        // Each transformation validates itself, and its result is stored at its list index. A null
        // or empty list adds no nested entry.
        if (idpConfig.attributeTransformations != null && !idpConfig.attributeTransformations.isEmpty()) {
            ValidationResult attributeTransformationResult = ValidationResult.create();
            result.add("attributeTransformations", attributeTransformationResult);

            for (int i = 0; i < idpConfig.attributeTransformations.size(); i++) {
                attributeTransformationResult.add(i, idpConfig.attributeTransformations.get(i).validate());
            }
        }

        // User Sync Lookup
        result.add("userSyncLookupTransformation", idpConfig.userSyncLookupTransformation.validate());

        // Group lists are only looked up for SAML and CONNECTORANDSAML. Each entry costs one
        // directory query.
        if (idpConfig.userUpdateMethod == SamlIdpConfigurationData.UserUpdateMethod.SAML || idpConfig.userUpdateMethod == SamlIdpConfigurationData.UserUpdateMethod.CONNECTORANDSAML) {
            ValidationResult groupsForNewUsersResult = ValidationResult.create();
            result.add("groupsForNewUsers", groupsForNewUsersResult);

            for (int i = 0; i < idpConfig.groupsForNewUsers.size(); i++) {
                String groupForNewUsers = idpConfig.groupsForNewUsers.get(i);
                // A null entry gets an error, and continue skips the directory lookup, which would
                // otherwise fail on trim.
                if (groupForNewUsers == null) {
                    groupsForNewUsersResult.add(i, ValidationResult.create(ValidationMessage.create("There is something wrong with your configuration. Did you alter it by hand?"), null));
                    continue;
                }
                // The name is trimmed before lookup, so " developers " is queried as "developers".
                // A missing group goes in the second slot, not the error slot.
                String groupTrimmed = groupForNewUsers.trim();
                boolean existing = directoryAdapter.groupExists(groupTrimmed);
                if (!existing)
                    groupsForNewUsersResult.add(i, ValidationResult.create(null, ValidationMessage.create("Group " + groupTrimmed + " does not exist")));
            }

            ValidationResult groupsForNewSdCustomersResult = ValidationResult.create();
            result.add("groupsForNewSdCustomers", groupsForNewSdCustomersResult);

            for (int i = 0; i < idpConfig.groupsForNewSdCustomers.size(); i++) {
                String groupForNewSdCustomers = idpConfig.groupsForNewSdCustomers.get(i);
                // The same null handling and trimmed lookup apply to the customer group list.
                if (groupForNewSdCustomers == null) {
                    groupsForNewSdCustomersResult.add(i, ValidationResult.create(ValidationMessage.create("There is something wrong with your configuration. Did you alter it by hand?"), null));
                    continue;
                }
                String groupTrimmed = groupForNewSdCustomers.trim();
                boolean existing = directoryAdapter.groupExists(groupTrimmed);
                if (!existing)
                    groupsForNewSdCustomersResult.add(i, ValidationResult.create(null, ValidationMessage.create("Group " + groupTrimmed + " does not exist")));
            }

            // Organizations are checked only for blankness; the directory is not consulted for
            // them.
            ValidationResult organizationResult = ValidationResult.create();
            result.add("organizationsForNewSdCustomers", organizationResult);
            for (int i = 0; i < idpConfig.organizationsForNewSdCustomers.size(); i++) {
                String orgForNewSdCustomers = idpConfig.organizationsForNewSdCustomers.get(i);
                if (orgForNewSdCustomers == null || orgForNewSdCustomers.trim().isEmpty())
                    organizationResult.add(i, ValidationResult.create(ValidationMessage.create("Organization must not be empty"), null));
            }
        }

        // Authentication context
        if (idpConfig.authnContextClassRefs.stream().anyMatch(str -> str == null || str.trim().isEmpty())) {
            result.add("authnContextClassRefs", "Values must not be empty", null);
        }
        if (idpConfig.authnContextDeclRefs.stream().anyMatch(str -> str == null || str.trim().isEmpty())) {
            result.add("authnContextDeclRefs", "Values must not be empty", null);
        }
        // The comparison type must be none exactly when there are no class refs: one ref with none
        // is an error, and zero refs with, say, exact is an error. Decl refs play no part here.
        if (!idpConfig.authnContextClassRefs.isEmpty()
                && idpConfig.authnContextComparisonType == SAMLWrapperIdpConfiguration.AuthnContextComparisonType.none
        ) {
            result.add("authnContextComparisonType", "Must not be none if AuthnContextClassRefs are set", null);
        }
        if (idpConfig.authnContextClassRefs.isEmpty()
                && idpConfig.authnContextComparisonType != SAMLWrapperIdpConfiguration.AuthnContextComparisonType.none
        ) {
            result.add("authnContextComparisonType", "Must be none if no AuthnContextClassRefs are set", null);
        }
        // Enabling this option adds an advisory with empty text to the field.
        if (idpConfig.useUrlFromRequest) {
            result.add("useUrlFromRequest", null, "");
        }

        // Attribute used to find a user
        if (idpConfig.findByAttributeName != null && idpConfig.attributeTransformations != null && !idpConfig.findByAttributeName.equals("addNewEntryToAttributeMapping")) {
            if (idpConfig.attributeTransformations
                    .stream()
                    .filter(t -> t.source.type == Source.Type.UNMAPPED)
                    .anyMatch(t -> idpConfig.findByAttributeName.equals(t.target.name))
            ) result.add(FIND_BY_ATTRIBUTE_NAME, "You have to configure an attribute mapping for the selected attribute");
            // An empty name usually also fails the next check, unless some transformation's target
            // name is "".
            if (idpConfig.findByAttributeName.isEmpty())
                result.add(FIND_BY_ATTRIBUTE_NAME, "You just deleted the attribute to find a user. You must choose a new one before saving the configuration.");
            // The selected name must be the target of at least one transformation. Transformations
            // with a null target name never match.
            if (idpConfig.attributeTransformations.stream().noneMatch(mapping -> mapping.target.name != null && mapping.target.name.equals(idpConfig.findByAttributeName)))
                result.add(FIND_BY_ATTRIBUTE_NAME, "You set a findByAttribute which does not exist in attribute transformations. ");
        }

        // Duplicate or nameless mapping targets
        if(idpConfig.attributeTransformations != null){
            Set<Target> tmp = new HashSet<>();
            idpConfig.attributeTransformations.forEach(mapping -> {
                if(!tmp.add(mapping.target)) {
                    result.add("attributeTransformations", "You added a mapping twice! Delete the duplicate of the '" + mapping.target.name + "' attribute!");
                }
            });
            // A null target name is reported once for the whole list, however many mappings have
            // one.
            if(idpConfig.attributeTransformations.stream().anyMatch(mapping -> mapping.target.name == null)){
                result.add("attributeTransformations", "Looks like you manually changed the config JSON and set a target name to null!!" );
            }
        }

        // The caller receives every finding gathered above; nothing is thrown for invalid input.
        return result;
    }
}
