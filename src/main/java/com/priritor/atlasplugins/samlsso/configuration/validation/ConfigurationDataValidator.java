/*
 * Checks an edited SSO plugin configuration without changing it and builds a nested
 * ValidationResult tree of errors and advisory messages, keyed by field names and list indices.
 * The main validate method runs the scalar checks first. It then hands SAML IdP entries to
 * IdpConfigurationDataValidator and metadata to a separate TopLevelValidator. While walking the
 * IdP list it collects IdP ids in a local set that the later email-domain and request-header rules
 * consult, so the IdP loop must stay before them. Two private helpers attach per-item results for
 * lists of localized strings and plain strings, and the finished tree is logged at debug level and
 * returned.
 */
package com.priritor.atlasplugins.samlsso.configuration.validation;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.priritor.atlasplugins.samlsso.LogoutRedirectRecommendedWarningService;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.EmailDomainIdpId;
import com.priritor.atlasplugins.samlsso.configuration.HeaderValueIdpId;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.metadata.Contact;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.metadata.StringWithLang;

import de.priritor.cert.api.CertUtil;
import de.priritor.cert.api.CertificateCheckResult;
import de.priritor.commons.validate.api.TopLevelValidator;
import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and exported as a service under its own class type, so other
 * components can obtain it by that type.
 */
@Component
@ExportAsService(ConfigurationDataValidator.class)
public class ConfigurationDataValidator implements TopLevelValidator<ConfigurationData> {



    private final static Logger logger= LoggerFactory.getLogger(ConfigurationDataValidator.class);

    /**
     * Taken from the SAMLWrapper in the constructor; used once per validation to check the
     * certificate and private key PEM pair together.
     */
    private final CertUtil certUtil;
    /**
     * Validates each SAML IdP entry, receiving the whole configuration as context.
     */
    private final IdpConfigurationDataValidator idpConfigurationValidator;
    private final TopLevelValidator<MetadataInformation> metadataInformationValidator;

    /**
     * Supplies the flag that switches on the two logout-redirect advisories for automatic SSO with
     * FIRST IdP selection.
     */
    private final LogoutRedirectRecommendedWarningService logoutRedirectRecommendedWarningService;

    /**
     * Shared message for the four page-template checks.
     */
    private static final String TEMPLATE_MUST_NOT_BE_EMPTY = "Template must not be empty";

    /**
     * Field keys reused by the IdP loop and by the email-domain and request-header entries.
     */
    private static final String EMAIL_DOMAIN = "emailDomain";
    private static final String IDP_ID = "idpId";

    @Autowired
    public ConfigurationDataValidator(IdpConfigurationDataValidator idpConfigurationValidator,
                                      TopLevelValidator<MetadataInformation> metadataInformationValidator, LogoutRedirectRecommendedWarningService logoutRedirectRecommendedWarningService, @ComponentImport SAMLWrapper samlWrapper){
        this.idpConfigurationValidator=idpConfigurationValidator;
        this.metadataInformationValidator=metadataInformationValidator;
        this.certUtil=samlWrapper.getCertUtil();
        this.logoutRedirectRecommendedWarningService = logoutRedirectRecommendedWarningService;
    }
    /**
     * The same as validate(configurationData); the parent is always null.
     */
    public ValidationResult validate(ConfigurationData configurationData, Void parent) {
        return validate(configurationData);
    }

    @Override
    public ValidationResult validate(ConfigurationData configurationData) {
        // Root of the tree. Each add with a key and two strings records a message under that key.
        // The second argument carries blocking texts and the third advisory texts, as the messages
        // used throughout show.
        ValidationResult result=ValidationResult.create();
        // Zero passes; only negative skews are recorded.
        if (configurationData.clockSkew<0) {
            result.add("clockSkew", "Clock skew must be > 0",null);
        }
        // A single check covers both PEM strings, so the missing-key and validity messages below
        // can both be reported for the same input, under different keys.
        CertificateCheckResult checkResult=certUtil.check(configurationData.certificatePEM,configurationData.privateKeyPEM);
        if (!checkResult.hasPrivateKey()){
            result.add("privateKeyPEM", "The private key must not be empty",null);
        }
        if (!checkResult.isValid()){
            result.add("certificatePEM", "Certifcate/Private key is not valid: "+checkResult.getMessage(),null);
        }
        // Blank text counts as empty because the value is trimmed before the test.
        if (configurationData.entityId==null || configurationData.entityId.trim().isEmpty()){
            result.add("entityId", "Entity Id must not be empty",null);
        }
        if (configurationData.defaultRedirectUrl==null || configurationData.defaultRedirectUrl.trim().isEmpty()){
            result.add("defaultRedirectUrl", "Default Redirect URL must be set, reset to default if unsure.",null);
        }
        // Tracker interval and storage hours must both be strictly positive.
        if (configurationData.trackerCleanupIntervalInMinutes<=0){
            result.add("trackerCleanupIntervalInMinutes", "Interval must be > 0",null);
        }
        if (configurationData.trackerStorageHours<=0){
            result.add("trackerStorageHours", "Storage hours must be > 0",null);
        }
        // A negative value is an error. Zero gets only an advisory, because stored response ids
        // then last only until the next cleanup. Positive values pass silently.
        if (configurationData.responseIdStorageIntervalInHours<0){
            result.add("responseIdStorageIntervalInHours", "Storage hours must be >= 0",null);
        }
        else if (configurationData.responseIdStorageIntervalInHours==0){
            result.add("responseIdStorageIntervalInHours", null,"Response Ids will be deleted on next cleanup!");
        }
        // Zero and negative reload intervals are rejected.
        if (configurationData.reloadMetadataIntervalInMinutes<1){
            result.add("reloadMetadataIntervalInMinutes", "Interval must be > 0",null);
        }
        // The metadata validator's whole result is nested under this key rather than its messages
        // being merged into the root.
        result.add("metadataInformation",metadataInformationValidator.validate(configurationData.metadataInformation));
        if (configurationData.errorPageTemplate==null || configurationData.errorPageTemplate.trim().isEmpty()){
            result.add("errorPageTemplate",TEMPLATE_MUST_NOT_BE_EMPTY,null);
        }
        if (configurationData.loggedOutPageTemplate==null || configurationData.loggedOutPageTemplate.trim().isEmpty()){
            result.add("loggedOutPageTemplate",TEMPLATE_MUST_NOT_BE_EMPTY,null);
        }
        if (configurationData.idpSelectionPageTemplate==null || configurationData.idpSelectionPageTemplate.trim().isEmpty()){
            result.add("idpSelectionPageTemplate",TEMPLATE_MUST_NOT_BE_EMPTY,null);
        }
        if (configurationData.idpByEmailPageTemplate==null || configurationData.idpByEmailPageTemplate.trim().isEmpty()){
            result.add("idpByEmailPageTemplate",TEMPLATE_MUST_NOT_BE_EMPTY,null);
        }
        // Filled in the IdP loop and read later to reject email-domain and request-header entries
        // whose idpId names no configured IdP. With no IdPs it stays empty, so every such entry
        // other than -1 is flagged.
        Set<Integer> existingIdpIds=new HashSet<>();
        if (configurationData.idpConfigurations!=null && !configurationData.idpConfigurations.isEmpty()) {
            // The child result for the IdP list is attached before the loop, and per-index results
            // are added to it as each entry is processed.
            ValidationResult idpsValidationResult=ValidationResult.create();
            result.add("idpConfigurations",idpsValidationResult);
            Set<String> names=new HashSet<>();
            Set<String> entityIDs=new HashSet<>();
            Set<Integer> weights=new HashSet<>();
            // Uniqueness uses first-seen sets: the first entry with a value is accepted and each
            // later duplicate is flagged on its own index. Example: weights 10, 20, 10 give
            // "Weight must be unique" only at index 2.
            for (int idpindex=0;idpindex<configurationData.idpConfigurations.size();idpindex++) {
                CommonIdpConfigurationData currentIdpConfig=configurationData.idpConfigurations.get(idpindex);
                // Only SAML entries get the detailed IdP validation. Other kinds start with an
                // empty result but still go through all four uniqueness checks.
                ValidationResult currentIdpValidationResult=currentIdpConfig instanceof SamlIdpConfigurationData
                        ? idpConfigurationValidator.validate((SamlIdpConfigurationData) currentIdpConfig, configurationData) : ValidationResult.create();
                idpsValidationResult.add(idpindex,currentIdpValidationResult);
                if (names.contains(currentIdpConfig.name)){
                    currentIdpValidationResult.add("name","Name must be unique",null);
                }
                else{
                    names.add(currentIdpConfig.name);
                }
                // The set named entityIDs holds idpId values, and the error is filed under the
                // idpId key.
                if (entityIDs.contains(currentIdpConfig.idpId)){
                    currentIdpValidationResult.add(IDP_ID,"Entity ID must be unique",null);
                }
                else{
                    entityIDs.add(currentIdpConfig.idpId);
                }
                if (existingIdpIds.contains(currentIdpConfig.id)){
                    currentIdpValidationResult.add("id","ID must be unique",null);
                }
                else{
                    existingIdpIds.add(currentIdpConfig.id);
                }
                if (weights.contains(currentIdpConfig.weight)){
                    currentIdpValidationResult.add("weight","Weight must be unique",null);
                }
                else{
                    weights.add(currentIdpConfig.weight);
                }
            }
        }
        else {
            // Having no IdP is only an advisory, but the two redirect switches then become errors
            // because they would send users to an IdP that does not exist.
            result.add("idpConfigurations",null,"At least one Identity provider should be configured");
            if (configurationData.redirectToSso) {
                result.add("redirectToSso","Redirection cannot be enabled without at least one IdP",null);
            }
            if (configurationData.redirectServiceDeskLogin) {
                result.add("redirectServiceDeskLogin","Service Desk Redirection cannot be enabled without at least one IdP",null);
            }
        }
        // Email-domain rules are checked only when IdPs are selected by email; with other methods
        // the list is not inspected.
        if (configurationData.idpSelectionMethod == RunningConfiguration.IdpSelectionMethod.EMAIL){
            ValidationResult emailDomainsForIdpSelectionResult = ValidationResult.create();
            result.add("emailDomainsForIdpSelection", emailDomainsForIdpSelectionResult);
            for (int i =0; i< configurationData.emailDomainsForIdpSelection.size(); i++){
                EmailDomainIdpId emailDomainIdpId = configurationData.emailDomainsForIdpSelection.get(i);
                ValidationResult emailDomainResult = ValidationResult.create();
                emailDomainsForIdpSelectionResult.add(i, emailDomainResult);
                // An empty domain gets only an advisory and skips the syntax checks, but the idpId
                // checks below still run.
                if (emailDomainIdpId.emailDomain == null || emailDomainIdpId.emailDomain.equals("")){
                    emailDomainResult.add(EMAIL_DOMAIN, null,"Empty email domain regex");
                }
                else {
                    try {
                        // Requires at least one character, a dot, at least one character and a
                        // final character that is not a dot. So "example.com" and "example\.com"
                        // pass, while "example." and "com" do not.
                        Pattern pattern = Pattern.compile("^.+\\..+[^\\.]$");
                        Matcher matcher = pattern.matcher(emailDomainIdpId.emailDomain);
                        if(matcher.find()) {
                            // Splitting on literal dots, every segment except the last must end in
                            // a backslash so that each dot is escaped. Example: "example.com"
                            // splits into "example" and "com"; "example" has no trailing
                            // backslash, so one advisory is added. "example\.com" splits into
                            // "example\" and "com" and adds none. Each unescaped dot adds its own
                            // copy of the advisory.
                            String[] emailDomainArray = emailDomainIdpId.emailDomain.split("\\.");
                            for (int j = 0; j < emailDomainArray.length-1; j++) {
                                if (!emailDomainArray[j].endsWith("\\")) {
                                    emailDomainResult.add(EMAIL_DOMAIN, null, "The backslash is necessary before dot to treat it as a dot and not as a wildcard character.");
                                }
                            }
                        }
                        else {
                            emailDomainResult.add(EMAIL_DOMAIN, "The Email Domain is invalid, please read the instructions above", null);
                        }
                        // Compiling the entry surfaces regex syntax errors. It runs after the
                        // shape check, so a malformed entry can collect both the shape error and
                        // the syntax error.
                        Pattern.compile(emailDomainIdpId.emailDomain);
                    } catch (PatternSyntaxException e) {
                        emailDomainResult.add(EMAIL_DOMAIN, e.getMessage(),null);
                    }
                }
                // An idpId of -1 marks an entry that selects the non-SSO login instead of an IdP,
                // and it needs nossoEnabled. Any other id must be one collected in the IdP loop.
                if (emailDomainIdpId.idpId != -1 && !existingIdpIds.contains(emailDomainIdpId.idpId)){
                    emailDomainResult.add(IDP_ID, "Entry references non-existent or deleted IdP ID",null);
                }
                if (emailDomainIdpId.idpId == -1 && !configurationData.nossoEnabled){
                    emailDomainResult.add(IDP_ID, "No SSO is not enabled",null);
                }
            }
        }
        // Unlike the email list, request-header rules are checked whatever the selection method.
        ValidationResult requestHeadersForIdpSelectionResult = ValidationResult.create();
        result.add("requestHeadersForIdpSelection", requestHeadersForIdpSelectionResult);
        for (int i = 0; i< configurationData.requestHeadersForIdpSelection.size(); i++){
            HeaderValueIdpId requestHeaderIdpId = configurationData.requestHeadersForIdpSelection.get(i);
            ValidationResult requestHeaderResult = ValidationResult.create();
            requestHeadersForIdpSelectionResult.add(i, requestHeaderResult);
            // A missing name is an error and skips the value check. An empty value is accepted,
            // while a non-empty one must compile as a regex.
            if (requestHeaderIdpId.name == null || requestHeaderIdpId.name.equals("")){
                requestHeaderResult.add("name", "Empty request header name",null);

            }
            else if (requestHeaderIdpId.value != null && !requestHeaderIdpId.value.equals("")) {
                try {
                    Pattern.compile(requestHeaderIdpId.value);
                } catch (PatternSyntaxException e) {
                    requestHeaderResult.add("value", e.getMessage(),null);
                }
            }
            // The same -1 and existing-id rules apply as for email-domain entries.
            if (requestHeaderIdpId.idpId != -1 && !existingIdpIds.contains(requestHeaderIdpId.idpId)){
                requestHeaderResult.add(IDP_ID, "Entry references non-existent or deleted IdP ID",null);
            }
            if (requestHeaderIdpId.idpId == -1 && !configurationData.nossoEnabled){
                requestHeaderResult.add(IDP_ID, "No SSO is not enabled",null);
            }
        }
        // In this and the following plain string lists, only offending indices get a child result;
        // valid entries leave no trace.
        ValidationResult nonSsoDestinationsResult=ValidationResult.create();
        result.add("nonSsoDestinations",nonSsoDestinationsResult);
        for (int i=0;i<configurationData.nonSsoDestinations.size();i++){
            String current=configurationData.nonSsoDestinations.get(i);
            if (current==null || current.trim().isEmpty()){
                nonSsoDestinationsResult.add(i, ValidationResult.create(ValidationMessage.create("URL must not be empty"), null));
            }
        }
        ValidationResult enforceSsoDestinationsResult=ValidationResult.create();
        result.add("enforceSsoDestinations",enforceSsoDestinationsResult);
        for (int i=0;i<configurationData.enforceSsoDestinations.size();i++){
            String current=configurationData.enforceSsoDestinations.get(i);
            if (current==null || current.trim().isEmpty()){
                enforceSsoDestinationsResult.add(i, ValidationResult.create(ValidationMessage.create("must not be empty"), null));
            }
            else {
                // Any exception from compiling is caught, not only syntax errors, and its message
                // is reported for that index.
                try {
                    Pattern.compile(current);
                } catch (Exception e) {
                    enforceSsoDestinationsResult.add(i, ValidationResult.create(ValidationMessage.create(e.getMessage()), null));
                }
            }
        }
        ValidationResult userAgentsResult=ValidationResult.create();
        result.add("nonSsoUserAgents",userAgentsResult);
        for (int i=0;i<configurationData.nonSsoUserAgents.size();i++){
            String current=configurationData.nonSsoUserAgents.get(i);
            if (current==null || current.trim().isEmpty()){
                userAgentsResult.add(i, ValidationResult.create(ValidationMessage.create("User Agent must not be empty"), null));
            }
        }
        ValidationResult allowedNotificationEmailAddressesResult=ValidationResult.create();
        result.add("allowedNotificationEmailAddresses",allowedNotificationEmailAddressesResult);
        // The InternetAddress constructor parses the text and validate() applies stricter syntax
        // checks. A failure in either, or any other exception, yields the same generic message.
        for (int i=0;i<configurationData.allowedNotificationEmailAddresses.size();i++){
            String current=configurationData.allowedNotificationEmailAddresses.get(i);
            if (current==null || current.trim().isEmpty()){
                allowedNotificationEmailAddressesResult.add(i, ValidationResult.create(ValidationMessage.create("Email Address must not be empty"), null));
            }
            else try {
                InternetAddress internetAddress=new InternetAddress(current);
                internetAddress.validate();
            } catch (Exception e) {
                allowedNotificationEmailAddressesResult.add(i, ValidationResult.create(ValidationMessage.create("This is no valid email address"), null));
            }
        }
        // Organization and contact checks are collected here under the metadataInformation key,
        // with organization and contacts as child results.
        ValidationResult metadataInformation=ValidationResult.create();
        result.add("metadataInformation",metadataInformation);
        ValidationResult organization=ValidationResult.create();
        metadataInformation.add("organization",organization);
        checkLocalizedInputList(configurationData.getMetadataInformation().getOrganization().getNames(),organization,"names","Organization name");
        checkLocalizedInputList(configurationData.getMetadataInformation().getOrganization().getDisplayNames(),organization,"displayNames","Organization display name");
        checkLocalizedInputList(configurationData.getMetadataInformation().getOrganization().getUrls(),organization,"urls","Organization URL");
        ValidationResult contacts=ValidationResult.create();
        metadataInformation.add("contacts",contacts);
        // Each contact gets a child result even when valid. Names and company must be non-empty
        // but, unlike the templates, are not trimmed, so whitespace-only values pass.
        for (int i=0;i<configurationData.metadataInformation.getContacts().size();i++){
            Contact contact=configurationData.metadataInformation.getContacts().get(i);
            ValidationResult currentContact=ValidationResult.create();
            contacts.add(i,currentContact);
            if (contact.getFirstname()==null || contact.getFirstname().isEmpty()){
                currentContact.add("firstname","First name must not be empty",null);
            }
            if (contact.getLastname()==null || contact.getLastname().isEmpty()){
                currentContact.add("lastname","Last name must not be empty",null);
            }
            if (contact.getCompany()==null || contact.getCompany().isEmpty()){
                currentContact.add("company","Company must not be empty",null);
            }
            checkStringArrayForEmptyStrings(contact.getEmailAddresses(),currentContact,"emailAddresses","Email address");
            checkStringArrayForEmptyStrings(contact.getTelephoneNumbers(),currentContact,"telephoneNumbers","Phone number");
        }
        // Turning off directory fetching is allowed but flagged as an advisory.
        if (!configurationData.fetchFromRemoteDirectory){
            result.add("fetchFromRemoteDirectory",null,
                    "Users newly created or modified in remote directories could not be able to login if this is disabled");
        }
        // Automatic redirection combined with no logout redirection is advised against. The
        // Service Desk and general checks are independent, so with both enabled the same advisory
        // is recorded twice under the key.
        if (configurationData.redirectServiceDeskLogin && configurationData.overrideLoggedOutUrlMethod == RunningConfiguration.OverrideLoggedOutUrlMethod.NO_REDIRECTION) {
            result.add("overrideLoggedOutUrlMethod", null,
                    "Logout redirection should be set to 'Redirect all users after logout' or 'Redirect only SSO users after logout'. Otherwise users will be logged in again immediately after logging out.");
        }
        if (configurationData.redirectToSso && configurationData.overrideLoggedOutUrlMethod == RunningConfiguration.OverrideLoggedOutUrlMethod.NO_REDIRECTION){
            result.add("overrideLoggedOutUrlMethod", null,
                    "Logout redirection should be set to 'Redirect all users after logout' or 'Redirect only SSO users after logout'. Otherwise users will be logged in again immediately after logging out.");
        }
        // These two advisories also depend on the warning service's flag and cover automatic SSO
        // with FIRST selection. They differ in the logout option: no redirection affects all
        // users, and redirecting only SSO users affects password users.
        if (logoutRedirectRecommendedWarningService.isWarning() && configurationData.redirectToSso && configurationData.idpSelectionMethod == RunningConfiguration.IdpSelectionMethod.FIRST && configurationData.overrideLoggedOutUrlMethod == RunningConfiguration.OverrideLoggedOutUrlMethod.NO_REDIRECTION){
            result.add("overrideLoggedOutUrlMethod", null,
                    "Users will be redirected to the IdP immediately after logout. If they have an active session on the IdP they will be logged in back to this application without further notice. If you don’t want that please select another Logout Redirection option.");
        }
        if (logoutRedirectRecommendedWarningService.isWarning() && configurationData.redirectToSso && configurationData.idpSelectionMethod == RunningConfiguration.IdpSelectionMethod.FIRST && configurationData.overrideLoggedOutUrlMethod == RunningConfiguration.OverrideLoggedOutUrlMethod.REDIRECT_SSO_ONLY) {
            result.add("overrideLoggedOutUrlMethod", null,
                    "Users logging in with username and password (nosso) will be redirected to the IdP immediately after logout. If they have an active session on the IdP they will be logged in back to this application without further notice. If you don’t want that please select another Logout Redirection option.");
        }
        // The guard avoids building the result's string form when debug output is off.
        if (logger.isDebugEnabled()){
            logger.debug(result.toString());
        }
        return result;
    }

    /**
     * Attaches a child result under fieldName and a per-index result for every entry, recording an
     * empty value or language. An empty string counts as empty, whitespace does not, and the list
     * itself must not be null.
     */
    private void checkLocalizedInputList(List<StringWithLang> list, ValidationResult parent,String fieldName,String fieldDisplayName){
        ValidationResult validationResult=ValidationResult.create();
        parent.add(fieldName,validationResult);
        for (int i=0;i<list.size();i++){
            StringWithLang stringWithLang=list.get(i);
            ValidationResult currentInput=ValidationResult.create();
            validationResult.add(i,currentInput);
            if (stringWithLang.getValue()==null || stringWithLang.getValue().isEmpty()){
                currentInput.add("value",fieldDisplayName+" must not be empty",null);
            }
            if (stringWithLang.getLang()==null || stringWithLang.getLang().isEmpty()){
                currentInput.add("lang","Language must not be empty",null);
            }
        }
    }
    /**
     * Unlike checkLocalizedInputList, only null or empty entries get a per-index result, built
     * directly with the message. Example: "a", "", "b" yields a single entry, at index 1.
     */
    private void checkStringArrayForEmptyStrings(List<String> list, ValidationResult parent, String fieldName, String fieldDisplayName){
        ValidationResult validationResult=ValidationResult.create();
        parent.add(fieldName,validationResult);
        for (int i=0;i<list.size();i++){
            String string=list.get(i);
            if (string==null || string.isEmpty()){
                validationResult.add(i, ValidationResult.create(ValidationMessage.create(fieldDisplayName+" must not be empty"), null));
            }
        }
    }
}
