/*
 * Copies settings stored under the older flat plugin-settings keys into a ConfigurationData that
 * holds a list of IdP configurations, then hands the result to a subclass. migrate stores the
 * PluginSettings in a field, and the private has and get helpers read that field, so they only
 * work after migrate has set it. Nothing changes unless the idpUrl key exists. Otherwise the first
 * IdP entry is filled from the old keys, and is created with id 1 if the list is empty. Several
 * top-level fields are filled the same way, and migrateSpecific runs last on the same object.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.priritor.atlasplugins.samlsso.Defaults;
import com.priritor.atlasplugins.samlsso.Utils;

import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Target;

import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply migrateSpecific for their own keys. pluginSettings is overwritten by each
 * migrate call.
 */
public abstract class ConfigurationMigrator{
	private static final Logger logger = LoggerFactory.getLogger(ConfigurationMigrator.class);
	public static final String DEFAULT_IDPNAME = "IDP";
	private PluginSettings pluginSettings;

	public ConfigurationData migrate(PluginSettings pluginSettings, ConfigurationData configData){
		this.pluginSettings = pluginSettings;

		// migrate the old configuration to use Multi IdP Config
		if(!has("idpUrl")){
			logger.debug("idpUrl is not set, we have no old configuration to migrate.");
			return configData;
		}
		logger.info("Migrating Configuration...");

		final SamlIdpConfigurationData idpConfig;
		// An existing first entry is reused, so the old keys below replace its values rather than
		// adding a second IdP.
		if(configData.idpConfigurations.isEmpty()){
			logger.info("Creating new IdP configuration");
			idpConfig = new SamlIdpConfigurationData();
			idpConfig.id = 1;
			configData.idpConfigurations.add(idpConfig);
		}else{
			logger.warn("There is already a Idp Configuration. This is not expected. Data will be overwritten.");
			idpConfig = configData.idpConfigurations.get(0);
		}

		// A name already present on a reused entry is kept; only a null name becomes IDP.
		if(idpConfig.name == null){
			logger.info("Setting IdP name {}", DEFAULT_IDPNAME);
			idpConfig.name = DEFAULT_IDPNAME;
		}

		if(has("idpUrl")){
			String idpUrl = get("idpUrl");
			logger.info("Setting first IdP URL to {}", idpUrl);
			idpConfig.postBindingURL = idpUrl;
		}
		if(has("relayStateParameterName")){
			String rl = get("relayStateParameterName");
			// The value is stored even when it equals RelayState; only the log message is skipped.
			if(!rl.equals("RelayState")) logger.info("Setting default RelayState parameter name to {}", rl);
			idpConfig.relayStateParameterName = rl;
		}
		// Both keys must be present; a regex without a replacement, or the reverse, is dropped.
		// The pair becomes one enabled regex rule on a transformation from ATTR_NAMEID to the
		// system target ATTR_NAME, appended to any transformations the entry already has.
		if(has("useridTransformationRegex") && has("useridTransformationReplacement")){
			String regex = get("useridTransformationRegex");
			logger.info("Setting useridTransformationRegex to {}", regex);
			String repl = get("useridTransformationReplacement");
			logger.info("Setting useridTransformationReplacement to {}", repl);
			AttributeTransformationConfig userid = AttributeTransformationConfig.simple("ATTR_NAMEID", Target.Type.SYSTEM, "ATTR_NAME");
			userid.transformations.regexAndReplacement.items = Collections.singletonList(new RegexAndReplacement(regex, repl));
			userid.transformations.regexAndReplacement.enabled = true;
			if(idpConfig.attributeTransformations == null) idpConfig.attributeTransformations = new ArrayList<>();
			idpConfig.attributeTransformations.add(userid);
		}

		if(has("setLoginUrl")){
			logger.info("Enabling login URL overide");
			configData.redirectToSso = true;
		}

		if(has("overrideLogOutURL")){
			logger.info("Enabling logout URL overide");
		}

		if(has("enableUserForLogin")){
			logger.info("Enabling login enablement for Service Desk users");
			configData.enableUserForLogin = true;
		}

		if(has("logoutUrl")){
			String logoutUrl = get("logoutUrl");
			// The known default path is not copied, so configData.logoutUrl keeps its prior value.
			// For example, a stored /custom/logout is copied, but /plugins/servlet/samlsso/logout
			// is not.
			if(!logoutUrl.equals("/plugins/servlet/samlsso/logout")){
				logger.info("Setting logout URL to {}", logoutUrl);
				configData.logoutUrl = logoutUrl;
			}
		}
		if(has("defaultRedirectUrl")){
			String url = get("defaultRedirectUrl");
			if(!url.equals("/")){
				logger.info("Setting default redirect URL to {}", url);
			}
			// Unlike logoutUrl, the value is copied even when it is /.
			configData.defaultRedirectUrl = url;
		}
		if(has("groupsToAddUserTo")){
			String groups = get("groupsToAddUserTo");
			logger.info("Setting groups to {}", groups);
			configData.groupsToAddUserTo = Utils.splitString(groups);
		}
		if(has("nonSsoUserAgents")){
			String agt = get("nonSsoUserAgents");
			// Only a value differing from this exact default string is converted with
			// Utils.splitString and stored. The comparison is on the raw string, so the same
			// entries in another order count as different.
			if(!agt.equals("Jakarta Commons-HttpClient,ms-office,Microsoft Office")){
				logger.info("Setting nonsso-useragents to {}", agt);
				configData.nonSsoUserAgents = Utils.splitString(agt);
			}
		}
		if(has("nonSsoDestinations")){
			String agt = get("nonSsoDestinations");
			if(!agt.equals("/plugins/servlet/applinks,applicationlinks")){
				logger.info("Setting nonsso-destinations to {}", agt);
				configData.nonSsoDestinations = Utils.splitString(agt);
			}
		}
		if(has("errorPageTemplate")){
			String tpl = get("errorPageTemplate");
			if(!tpl.equals(Defaults.DEFAULT_ERRORPAGETEMPLATE)){
				logger.info("Setting error page template to {}", tpl);
				configData.errorPageTemplate = tpl;
			}
		}
		if(has("loggedOutPageTemplate")){
			String tpl = get("loggedOutPageTemplate");
			if(!tpl.equals(Defaults.DEFAULT_LOGGEDOUTPAGETEMPLATE)){
				logger.info("Setting logged out page template to {}", tpl);
				configData.loggedOutPageTemplate = tpl;
			}
		}
		if(has("base64encodedCertificate")){
			String cert = get("base64encodedCertificate");
			logger.info("Setting cetificate to {}", cert);
			idpConfig.certificates.add(cert);
		}
		// The second key is read only when the first is absent, so these two blocks add at most
		// one certificate.
		if(!has("base64encodedCertificate") && has("base64encodedIdPCertificate")){
			String cert = get("base64encodedIdPCertificate");
			logger.info("Setting cetificate from key base64encodedIdPCertificate to {}", cert);
			idpConfig.certificates.add(cert);
		}

		return migrateSpecific(configData);
	}

	public abstract ConfigurationData migrateSpecific(ConfigurationData configData);

	/**
	 * Keys are mapped through ConfigurationData.getPluginSettingsKey before lookup. A key counts
	 * as present when any non-null value is stored under it.
	 */
	private boolean has(String key){
		return pluginSettings.get(ConfigurationData.getPluginSettingsKey(key, false)) != null;
	}
	private String get(String key){
		// The cast throws ClassCastException if a non-String value is stored under the key.
		return (String) pluginSettings.get(ConfigurationData.getPluginSettingsKey(key, false));
	}
}
