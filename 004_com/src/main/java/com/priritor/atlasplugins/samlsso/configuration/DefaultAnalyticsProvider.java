/*
 * Builds a map of analytics values that describes the running single sign-on configuration. It
 * holds one sub-map per configured identity provider, flags telling whether each page template or
 * script differs from its default, and data supplied by the user-sync service. createAnalyticsData
 * reads the running configuration once and calls addIdPData for each provider. addIdPData branches
 * on the protocol to addSamlData or addOidcData. Every helper writes into the map it is given, and
 * the class keeps no state besides its three injected services.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.atlasplugins.samlsso.Defaults;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.frontend.AttributeMappingTemplateProviderForMoreProtocols;

import de.priritor.reconfigure.Utils;
import de.priritor.retransform.config.Target;
import de.priritor.retransform.frontend.AttributeMappingUtils;
import de.priritor.usersync.api.UserSyncService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultAnalyticsProvider implements AnalyticsProvider {

    public static final String KEY_IDP_TYPE = "idptype";
    public static final String KEY_PROTOCOL_TYPE = "protocolType";
    /**
     * Source of the running configuration, and asked whether the host is a service desk, which
     * decides if addSamlData writes the service-desk keys.
     */
    private final SamlSsoService samlSsoService;
    /**
     * Supplies the attribute-mapping templates for a given protocol type, against which configured
     * mappings are matched to presets.
     */
    private final AttributeMappingTemplateProviderForMoreProtocols attributeMappingTemplateProvider;
    private final UserSyncService userSyncService;

    @Autowired
    public DefaultAnalyticsProvider(
        SamlSsoService samlSsoService,
        AttributeMappingTemplateProviderForMoreProtocols attributeMappingTemplateProvider,
        UserSyncService userSyncService
    ) {
        this.samlSsoService = samlSsoService;
        this.attributeMappingTemplateProvider = attributeMappingTemplateProvider;
        this.userSyncService = userSyncService;
    }

    @Override
    public Map<String, Object> createAnalyticsData(int consentLevel) {
        Map<String, Object> data = new HashMap<>();

        RunningConfiguration runningConfiguration = samlSsoService.getRunningConfiguration();

        List<Map<String, Object>> idps = new ArrayList<>();
        // Each provider gets its own fresh map, so keys written by addIdPData never collide
        // between providers.
        for (CommonRunningIdpConfiguration idpConfiguration : runningConfiguration.getRunningIdPConfigurations()) {
            Map<String, Object> currentIdP = new HashMap<>();
            addIdPData(idpConfiguration, currentIdP);
            idps.add(currentIdP);
        }
        // The count is stored next to the list, so a consumer can read the provider count without
        // walking the list.
        data.put("idps-len", idps.size());
        data.put("idps", idps);

        // idpSelectionMethod must be non-null here, because toString is called on it directly.
        data.put("idpSelectionMethod", runningConfiguration.getConfigurationData().idpSelectionMethod.toString());
        // The default constant is the receiver of equals, so a null value from the running
        // configuration yields true, that is, it is reported as non-default.
        data.put("nonDefaultIdpByEmailPageJavaScript", !Defaults.DEFAULT_IDP_BY_EMAIL_JAVASCRIPT.equals(runningConfiguration.getIdpByEmailPageJavaScript()));
        data.put("nonDefaultIdpByEmailPageTemplate", !Defaults.DEFAULT_IDP_BY_EMAIL_PAGETEMPLATE.equals(runningConfiguration.getIdpByEmailPageTemplate()));
        data.put("nonDefaultIdpSelectionPageTemplate", !Defaults.DEFAULT_IDPSELECTIONPAGETEMPLATE.equals(runningConfiguration.getIdpSelectionPageTemplate()));
        data.put("nonDefaultLoggedInPageTemplate", !Defaults.DEFAULT_LOGGEDINPAGETEMPLATE.equals(runningConfiguration.getLoggedInPageTemplate()));
        data.put("nonDefaultLoggedOutPageTemplate", !Defaults.DEFAULT_LOGGEDOUTPAGETEMPLATE.equals(runningConfiguration.getLoggedOutPageTemplate()));
        data.put("nonDefaultErrorPageTemplate", !Defaults.DEFAULT_ERRORPAGETEMPLATE.equals(runningConfiguration.getErrorPageTemplate()));
        data.put("noSso", runningConfiguration.isNossoEnabled());
        data.put("serviceDeskLoginRedirectToSso", runningConfiguration.isRedirectServiceDeskLogin());

        // User-sync analytics are handed to Utils.flattenAndIntegrateWithPrefix with the prefix
        // "userSync", which keeps them apart from this class's own keys.
        Utils.flattenAndIntegrateWithPrefix(data, "userSync", userSyncService.getAnalyticsData(consentLevel));

        return data;
    }

    /**
     * Fills one provider's map with the common keys, then the protocol-specific keys, then the
     * preset matches for the two lookup transformations.
     */
    private void addIdPData(CommonRunningIdpConfiguration idpConfiguration, Map<String, Object> data) {
        // String.valueOf turns a null type into the text "null" instead of failing.
        data.put(KEY_IDP_TYPE, String.valueOf(idpConfiguration.getIdpType()));
        data.put(KEY_PROTOCOL_TYPE, String.valueOf(idpConfiguration.getProtocolType()));
        data.put("userUpdateMethod", String.valueOf(idpConfiguration.getUserUpdateMethod()));
        // The protocol type must be non-null, since a switch on a null enum throws. Protocols
        // other than SAML and OIDC get only the common and lookup keys.
        switch (idpConfiguration.getProtocolType()) {
            case SAML: {
                addSamlData((SamlRunningIdPConfiguration) idpConfiguration, data);
                break;
            }
            case OIDC: {
                addOidcData((OidcRunningIdpConfiguration) idpConfiguration, data);
                break;
            }
        }

        // The single lookup config is wrapped in a one-element list so the same preset matcher
        // used for SAML attribute lists can be reused. Templates are chosen by the provider's
        // protocol.
        Utils.flattenAndIntegrateWithPrefix(data, "userLookUp", AttributeMappingUtils.getMatchingPresetsForAnalytics(
            Collections.singletonList(idpConfiguration.getUserLookUpTransformationConfig()),
            String.valueOf(idpConfiguration.getIdpType()),
            attributeMappingTemplateProvider.getTemplates(idpConfiguration.getProtocolType())
        ));

        Utils.flattenAndIntegrateWithPrefix(data, "userSyncLookUp", AttributeMappingUtils.getMatchingPresetsForAnalytics(
            Collections.singletonList(idpConfiguration.getUserSyncLookupTransformationConfig()),
            String.valueOf(idpConfiguration.getIdpType()),
            attributeMappingTemplateProvider.getTemplates(idpConfiguration.getProtocolType())
        ));
    }

    private void addSamlData(SamlRunningIdPConfiguration idPConfiguration, Map<String, Object> data) {
        data.put("loginBinding", String.valueOf(idPConfiguration.getSelectedLoginBinding()));
        data.put("logoutBinding", String.valueOf(idPConfiguration.getSelectedLogoutBinding()));
        data.put("groupCreationEnabled", idPConfiguration.isAddNonExistingGroups());
        // The flag is true when at least one default group is configured, and the group list must
        // be non-null.
        data.put("assignDefaultGroups", !idPConfiguration.getDefaultUserGroups().isEmpty());
        // The two service-desk keys are present only on a service desk, so consumers must treat
        // their absence as "not applicable".
        if (samlSsoService.isJiraServiceDesk()) {
            data.put("assignDefaultGroupsServiceDesk", !idPConfiguration.getDefaultSDCustomerGroups().isEmpty());
            data.put("organizationCreationEnabled", idPConfiguration.isAddNonExistingOrganizations());
        }
        Map<String, Object> attributeMappingsForAnalytics = AttributeMappingUtils.getMatchingPresetsForAnalytics(
            idPConfiguration.getAttributeTransformationConfigs(),
            String.valueOf(idPConfiguration.getIdpType()),
            attributeMappingTemplateProvider.getTemplates(idPConfiguration.getProtocolType())
        );
        // For each target type, counts the preset-match keys that begin with that type's text. For
        // example, if two of five keys start with one type's name, that type's entry is 2 while
        // attrMapping-len is 5. A key counts toward every type name it starts with.
        for (Target.Type type : Target.Type.values()) {
            data.put("attrMapping-" + type.toString() + "-len", attributeMappingsForAnalytics.entrySet()
                .stream()
                .filter(
                    stringObjectEntry ->
                        stringObjectEntry.getKey().startsWith(type.toString())
                )
                .count()
            );
        }
        data.put("attrMapping-len", attributeMappingsForAnalytics.size());
        Utils.flattenAndIntegrateWithPrefix(data, "attrMapping", attributeMappingsForAnalytics);
    }

    private void addOidcData(OidcRunningIdpConfiguration idPConfiguration, Map<String, Object> data) {
        // Only a null value counts as "not used", so an empty URL is still reported as true.
        data.put("usesWellKnownUrl", idPConfiguration.getWellKnownUrl() != null);
        data.put("fetchUserInfoWithAccessToken", idPConfiguration.isFetchUserInfo());
    }

}
