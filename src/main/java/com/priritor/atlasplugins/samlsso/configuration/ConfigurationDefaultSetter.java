/*
 * Fills unset configuration fields with default values and strips values equal to those defaults
 * again. The configuration-level addSamlDefaults walks the provider list, gives each SAML provider
 * its defaults, then sets cookie name, redirect URL, page templates, scripts, metadata, entity id,
 * user agents and the provider-name expression wherever they are blank. clearSamlDefaults reverses
 * part of this on the ConfigurationData it builds from its argument, so only customised values
 * remain. The injected services supply the host base URL, the lowest directory id and whether the
 * host is a service desk.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.priritor.atlasplugins.samlsso.Defaults;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.samlwrapper.api.metadata.impl.MetadataInformationImpl;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class ConfigurationDefaultSetter {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationDefaultSetter.class);

    private final ApplicationProperties applicationProperties;
    private final DirectoryAdapter directoryAdapter;
    private final JiraServiceDeskDetector jiraServiceDeskDetector;

    public ConfigurationDefaultSetter(
        ApplicationProperties applicationProperties,
        DirectoryAdapter directoryAdapter,
        JiraServiceDeskDetector jiraServiceDeskDetector
    ) {
        this.applicationProperties = applicationProperties;
        this.directoryAdapter = directoryAdapter;
        this.jiraServiceDeskDetector = jiraServiceDeskDetector;
    }

    /**
     * newConfig only gates the user-agent default. Every other default is applied on each call,
     * and each is guarded by a blank check, so calling this twice changes nothing further.
     */
    public void addSamlDefaults(ConfigurationData configurationData, boolean newConfig) {

        if (configurationData.idpConfigurations != null) {
            // Only SAML entries get defaults here. OIDC entries are left untouched, because
            // addOidcDefaults is never called from this method.
            for (CommonIdpConfigurationData idpConfig : configurationData.idpConfigurations) {
                if (idpConfig instanceof SamlIdpConfigurationData) {
                    addSamlDefaults((SamlIdpConfigurationData) idpConfig);
                }
            }
        }

        // Unlike the other string fields, the cookie name is not trimmed, so a value of only
        // spaces is kept.
        if (configurationData.sessionCookieName == null || configurationData.sessionCookieName.isEmpty()) {
            configurationData.sessionCookieName = getSessionIdCookieName();
        }

        // A null, empty or whitespace-only redirect URL becomes the root path "/".
        // clearSamlDefaults later resets exactly "/" back to null.
        if (configurationData.defaultRedirectUrl == null || configurationData.defaultRedirectUrl.trim().isEmpty()) {
            configurationData.defaultRedirectUrl = "/";
        }

        if (configurationData.loggedInPageTemplate == null || configurationData.loggedInPageTemplate.trim().isEmpty()) {
            logger.info("Setting loggedInPageTempate to default");
            configurationData.loggedInPageTemplate = Defaults.DEFAULT_LOGGEDINPAGETEMPLATE;
        }

        if (configurationData.loggedOutPageTemplate == null || configurationData.loggedOutPageTemplate.trim().isEmpty()) {
            logger.info("Setting loggedOutPageTempate to default");
            configurationData.loggedOutPageTemplate = Defaults.DEFAULT_LOGGEDOUTPAGETEMPLATE;
        }

        if (configurationData.errorPageTemplate == null || configurationData.errorPageTemplate.trim().isEmpty()) {
            logger.info("Setting errorPageTempate to default");
            configurationData.errorPageTemplate = Defaults.DEFAULT_ERRORPAGETEMPLATE;
        }

        if (configurationData.idpSelectionPageTemplate == null || configurationData.idpSelectionPageTemplate.trim().isEmpty()) {
            logger.info("Setting idpSelectionPageTemplate to default");
            configurationData.idpSelectionPageTemplate = Defaults.DEFAULT_IDPSELECTIONPAGETEMPLATE;
        }

        if (configurationData.serviceDeskErrorPageTemplate == null || configurationData.serviceDeskErrorPageTemplate.trim().isEmpty()) {
            logger.info("Setting serviceDeskErrorPageTemplate to default");
            configurationData.serviceDeskErrorPageTemplate = Defaults.DEFAULT_SERVICEDESK_ERRORPAGETEMPLATE;
        }

        if (configurationData.idpByEmailPageTemplate == null || configurationData.idpByEmailPageTemplate.trim().isEmpty()) {
            logger.info("Setting idpByEmailPageTemplate to default");
            configurationData.idpByEmailPageTemplate = Defaults.DEFAULT_IDP_BY_EMAIL_PAGETEMPLATE;
        }

        if (configurationData.idpByEmailPageJavaScript == null || configurationData.idpByEmailPageJavaScript.trim().isEmpty()) {
            logger.info("Setting idpByEmailPageJavaScript to default");
            configurationData.idpByEmailPageJavaScript = Defaults.DEFAULT_IDP_BY_EMAIL_JAVASCRIPT;
        }

        if (configurationData.metadataInformation == null) {
            configurationData.metadataInformation = new MetadataInformationImpl();
        }

        // The default is derived from the host's canonical base URL at the time of this call, so
        // it is stored as a concrete value rather than recomputed later.
        if (configurationData.entityId == null || configurationData.entityId.trim().isEmpty()) {
            configurationData.entityId = getDefaultEntityId();
            logger.info("Entity Id is not set, using {}", configurationData.entityId);
        }

        // newConfig is tested first, so nonSsoUserAgents is dereferenced only for new
        // configurations, and it must then be non-null. An existing configuration with an empty
        // list keeps it empty.
        if (newConfig && configurationData.nonSsoUserAgents.isEmpty()) {
            // The logged text repeats the string split in getDefaultNonSsoUserAgents, so the two
            // must be changed together.
            logger.info("Setting nonSsoUserAgents to default {}", "Jakarta Commons-HttpClient,ms-office,Microsoft Office");
            configurationData.nonSsoUserAgents = getDefaultNonSsoUserAgents();
        }

        if (
            configurationData.idpNameFromMetadataExpression == null ||
                configurationData.idpNameFromMetadataExpression.trim().isEmpty()
        ) {
            // The default provider-name expression is stored as literal text and is only assigned
            // when the current one is blank.
            configurationData.idpNameFromMetadataExpression =
                "md.data\n" +
                    "    ?.'md:EntityDescriptor'?._value\n" +
                    "    ?.'md:IDPSSODescriptor'?._value\n" +
                    "    ?.'md:Extensions'\n" +
                    "    ?.'mdui:UIInfo'?._value\n" +
                    "    ?.'mdui:DisplayName'?._value\n" +
                    "    ?.getAt(0)\n" +
                    "    ?: \"IdP $id\"";
        }

    }

    public String getDefaultEntityId() {
        // For a base URL B this returns B followed by "/plugins/servlet/samlsso".
        return applicationProperties.getBaseUrl(UrlMode.CANONICAL) + "/plugins/servlet/samlsso";
    }

    /**
     * Only the redirect URL and the page templates and script are reset to null. The cookie name,
     * entity id, metadata, user agents and name expression are kept even when they equal their
     * defaults. Each value is compared exactly, without trimming.
     */
    public ConfigurationData clearSamlDefaults(ConfigurationData configurationDataToClear) {
        // All resets below apply to this new object, which is the one returned.
        ConfigurationData configurationData = new ConfigurationData(configurationDataToClear);

        if (configurationData.idpConfigurations != null) {
            for (CommonIdpConfigurationData idpConfig : configurationData.idpConfigurations) {
                if (idpConfig instanceof SamlIdpConfigurationData) {
                    clearSamlDefaults((SamlIdpConfigurationData) idpConfig);
                }
            }
        }

        if (configurationData.defaultRedirectUrl != null &&
                configurationData.defaultRedirectUrl.equals("/")) {
            logger.debug("defaultRedirectUrl is default, clearing");
            configurationData.defaultRedirectUrl = null;
        }

        if (configurationData.loggedInPageTemplate != null &&
                configurationData.loggedInPageTemplate.equals(Defaults.DEFAULT_LOGGEDINPAGETEMPLATE)) {
            logger.debug("loggedInPageTemplate is default, clearing");
            configurationData.loggedInPageTemplate = null;
        }

        if (configurationData.loggedOutPageTemplate != null &&
                configurationData.loggedOutPageTemplate.equals(Defaults.DEFAULT_LOGGEDOUTPAGETEMPLATE)) {
            logger.debug("loggedOutPageTemplate is default, clearing");
            configurationData.loggedOutPageTemplate = null;
        }

        if (configurationData.errorPageTemplate != null &&
                configurationData.errorPageTemplate.equals(Defaults.DEFAULT_ERRORPAGETEMPLATE)) {
            logger.debug("errorPageTemplate is default, clearing");
            configurationData.errorPageTemplate = null;
        }

        if (configurationData.idpSelectionPageTemplate != null &&
                configurationData.idpSelectionPageTemplate.equals(Defaults.DEFAULT_IDPSELECTIONPAGETEMPLATE)) {
            logger.debug("idpSelectionPageTemplate is default, clearing");
            configurationData.idpSelectionPageTemplate = null;
        }

        if (configurationData.serviceDeskErrorPageTemplate != null &&
                configurationData.serviceDeskErrorPageTemplate.equals(Defaults.DEFAULT_SERVICEDESK_ERRORPAGETEMPLATE)) {
            logger.debug("serviceDeskErrorPageTemplate is default, clearing");
            configurationData.serviceDeskErrorPageTemplate = null;
        }

        if (configurationData.idpByEmailPageTemplate != null &&
                configurationData.idpByEmailPageTemplate.equals(Defaults.DEFAULT_IDP_BY_EMAIL_PAGETEMPLATE)) {
            logger.debug("idpByEmailPageTemplate is default, clearing");
            configurationData.idpByEmailPageTemplate = null;
        }

        if (configurationData.idpByEmailPageJavaScript != null &&
                configurationData.idpByEmailPageJavaScript.equals(Defaults.DEFAULT_IDP_BY_EMAIL_JAVASCRIPT)) {
            logger.debug("idpByEmailPageJavaScript is default, clearing");
            configurationData.idpByEmailPageJavaScript = null;
        }

        return configurationData;
    }

    /**
     * Brings one SAML provider up to its defaults. Each attribute mapping is added only when no
     * SYSTEM-typed mapping for that name exists yet, so existing mappings are never duplicated or
     * replaced.
     */
    public void addSamlDefaults(SamlIdpConfigurationData idpConfig) {
        if (idpConfig.relayStateParameterName == null || idpConfig.relayStateParameterName.trim().isEmpty()) {
            logger.debug("Setting RelayState parameter name to default {}", "RelayState");
            idpConfig.relayStateParameterName = "RelayState";
        }

        // Both a missing id and the value 1 are replaced by the directory adapter's lowest
        // directory id.
        if (idpConfig.directoryIdForNewUsers == null || idpConfig.directoryIdForNewUsers.equals(1L)) {
            logger.debug("Setting directoryIdForNewUsers to default {}", directoryAdapter.getLowestDirectoryId());
            idpConfig.directoryIdForNewUsers = directoryAdapter.getLowestDirectoryId();
        }

        // The list is created before the containment checks below, which would otherwise fail on
        // null.
        if (idpConfig.attributeTransformations == null) {
            idpConfig.attributeTransformations = new ArrayList<>();
        }

        if (containsNoSystemMapping("ATTR_NAME", idpConfig.attributeTransformations)) {
            // Only the name mapping gets an explicit source, ATTR_NAMEID; the full-name, email and
            // groups mappings are created with a target alone.
            idpConfig.attributeTransformations.add(AttributeTransformationConfig.createRequired(Source.createSingle("ATTR_NAMEID"), new Target(Target.Type.SYSTEM, "ATTR_NAME")));
        }

        if (containsNoSystemMapping("ATTR_FULLNAME", idpConfig.attributeTransformations)) {
            idpConfig.attributeTransformations.add(AttributeTransformationConfig.createRequired(Target.createSystem("ATTR_FULLNAME")));
        }

        if (containsNoSystemMapping("ATTR_EMAIL", idpConfig.attributeTransformations)) {
            idpConfig.attributeTransformations.add(AttributeTransformationConfig.createRequired(Target.createSystem("ATTR_EMAIL")));
        }

        if (containsNoSystemMapping("ATTR_GROUPS", idpConfig.attributeTransformations)) {
            idpConfig.attributeTransformations.add(AttributeTransformationConfig.createRequired(Target.createSystem("ATTR_GROUPS")));
        }

        // The organisations mapping is added only on a service desk, so the same provider data
        // gains an extra mapping when moved to such a host.
        if (jiraServiceDeskDetector.isJiraServiceDesk() && containsNoSystemMapping("JIRA.ATTR_ORGANIZATIONS", idpConfig.attributeTransformations)) {
            idpConfig.attributeTransformations.add(AttributeTransformationConfig.createRequired(Target.createSystem("JIRA.ATTR_ORGANIZATIONS")));
        }
    }

    /**
     * OIDC providers get only the name and email mappings, both without an explicit source, under
     * the same no-duplicate rule as SAML.
     */
    public void addOidcDefaults(OidcIdpConfigurationData idpConfig) {

        if (idpConfig.attributeTransformations == null) {
            idpConfig.attributeTransformations = new ArrayList<>();
        }

        if (containsNoSystemMapping("ATTR_NAME", idpConfig.attributeTransformations)) {
            idpConfig.attributeTransformations.add(AttributeTransformationConfig.createRequired(Target.createSystem("ATTR_NAME")));
        }

        if (containsNoSystemMapping("ATTR_EMAIL", idpConfig.attributeTransformations)) {
            idpConfig.attributeTransformations.add(AttributeTransformationConfig.createRequired(Target.createSystem("ATTR_EMAIL")));
        }

    }

    /**
     * Returns true when no entry has a SYSTEM target with exactly this name. For example, a list
     * holding a SYSTEM target "ATTR_EMAIL" makes the check for "ATTR_EMAIL" false, while a target
     * of another type with that name does not count. Every entry must have a non-null target.
     */
    private boolean containsNoSystemMapping(String targetAttributeName, List<AttributeTransformationConfig> attributeTransformationConfigs) {
        return attributeTransformationConfigs.stream()
                .noneMatch((trans) ->
                        trans.getTarget().getType() == Target.Type.SYSTEM &&
                        Objects.equals(trans.getTarget().getName(), targetAttributeName)
                );
    }

    /**
     * Only an exact "RelayState" is cleared, mirroring the value addSamlDefaults puts in.
     */
    private void clearSamlDefaults(SamlIdpConfigurationData idpConfig) {
        if (idpConfig.relayStateParameterName != null &&
                idpConfig.relayStateParameterName.equals("RelayState")) {
            logger.debug("relayStateParameterName is default, clearing it");
            idpConfig.relayStateParameterName = null;
        }
    }

    /**
     * The cookie name written into a configuration by addSamlDefaults when none is set.
     */
    public String getSessionIdCookieName() {
        return "JSESSIONID";
    }

    @NotNull
    public List<String> getDefaultEnforceSsoUrls() {
        // Collections.emptyList returns an immutable list, so callers must copy it before adding
        // entries.
        return Collections.emptyList();
    }

    @NotNull
    public List<String> getDefaultNonSsoUrls() {
        return Collections.emptyList();
    }

    @NotNull
    public List<String> getDefaultNonSsoUserAgents() {
        // This comma-separated text is the same one logged by addSamlDefaults at the user-agent
        // default.
        return Utils.splitString("Jakarta Commons-HttpClient,ms-office,Microsoft Office");
    }
}
