/*
 * Adapts stored SAML identity provider settings (SamlIdpConfigurationData) into the runtime
 * configuration read through SAMLWrapperIdpConfiguration and the common base class. The
 * constructor does the only real work: it turns the stored attribute transformation configs into a
 * map of AttributeTransformer, adding organization values as static attributes. After construction
 * the getters mostly pass stored fields straight through. A few getters derive their result
 * instead: group lists become read-only or empty, issuers are copied, and the logout binding enum
 * is mapped onto the wrapper's binding type.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.util.CollectionUtil;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.AttributeTransformationConfigTranslator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlRunningIdPConfiguration extends CommonRunningIdpConfiguration implements SAMLWrapperIdpConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(SamlRunningIdPConfiguration.class);
    private final SamlIdpConfigurationData samlIdpConfigurationData;
    /**
     * Starts as an empty map and is replaced once, in the constructor, by the translator's result;
     * no other code here assigns it.
     */
    private Map<String, AttributeTransformer> attributeTransformerMap = Collections.emptyMap();


    /**
     * The atlasUserAdapter may be null; it is handed unchanged to both the superclass and the
     * transformation translator.
     */
    public SamlRunningIdPConfiguration(SamlIdpConfigurationData samlIdpConfigurationData, String applicationPrefix, @Nullable AtlasUserAdapter atlasUserAdapter) {
        super(samlIdpConfigurationData, atlasUserAdapter);
        this.samlIdpConfigurationData = samlIdpConfigurationData;

        // Static values are added only when organizations for new service desk customers are
        // configured; for example ["a","b"] yields {"JIRA.ATTR_ORGANIZATIONS": ["a","b"]}, while a
        // null or empty list adds nothing.
        Map<String, List<String>> staticValues = new HashMap<>();
        if (!CollectionUtil.isNullOrEmpty(samlIdpConfigurationData.organizationsForNewSdCustomers))
            staticValues.put("JIRA.ATTR_ORGANIZATIONS", samlIdpConfigurationData.organizationsForNewSdCustomers);

        // Each transformation is built with the application prefix and the static organization
        // values, while the value-filtering options all receive empty maps.
        attributeTransformerMap = new AttributeTransformationConfigTranslator(samlIdpConfigurationData.attributeTransformations)
                .withProfilePrefix(applicationPrefix)
                .withAddTheseStaticValues(staticValues)
                .withDropAllIfValuesDontMatchAnyOfThese(Collections.emptyMap())
                .withRemoveValuesMatchingAnyOfThese(Collections.emptyMap())
                .withDropAllIfValuesDontMatchAnyOfThese(Collections.emptyMap())
                .withAtlasUserAdapter(atlasUserAdapter)
                .translate();


        // Serializes the whole object only when debug logging is on, and only after the
        // transformer map is assigned, so the logged state is the finished one.
        if (logger.isDebugEnabled())
            logger.debug("Loaded Idp Configuration: {}",Utils.asJsonString(this));
    }

    /**
     * A null stored list becomes an empty list; otherwise callers get a read-only view, so they
     * cannot change the stored configuration through it.
     */
    public List<String> getDefaultUserGroups() {
        if (samlIdpConfigurationData.groupsForNewUsers == null) return Collections.emptyList();
        return Collections.unmodifiableList(samlIdpConfigurationData.groupsForNewUsers);
    }

    public List<String> getDefaultSDCustomerGroups() {
        if (samlIdpConfigurationData.groupsForNewSdCustomers == null) return Collections.emptyList();
        return Collections.unmodifiableList(samlIdpConfigurationData.groupsForNewSdCustomers);
    }


    public String getPostBindingURL() {
        return samlIdpConfigurationData.postBindingURL;
    }

    public String getPostBindingLogoutURL() {
        return samlIdpConfigurationData.postBindingLogoutURL;
    }

    public String getRedirectBindingURL() {
        return samlIdpConfigurationData.redirectBindingURL;
    }

    public String getRedirectBindingLogoutURL() {
        return samlIdpConfigurationData.redirectBindingLogoutURL;
    }

    @Override
    public boolean isUseUrlFromRequest() {
        return samlIdpConfigurationData.useUrlFromRequest;
    }

    /**
     * Returns the stored certificate list itself, without the read-only wrapping used for the
     * group lists.
     */
    public List<String> getCertificatePEMs() {
        return samlIdpConfigurationData.certificates;
    }

    /**
     * Any selected logout binding other than DISABLE counts as enabled, including a null
     * selection.
     */
    public boolean isEnableSingleLogout() {
        return samlIdpConfigurationData.selectedLogoutBinding != SamlIdpConfigurationData.LogoutBinding.DISABLE;
    }


    /**
     * Entity id and IdP id are the same stored value; getIdpId below returns it too.
     */
    public String getEntityId() {
        return samlIdpConfigurationData.idpId;
    }

    @Nonnull
    public List<String> getAcceptedIssuers() {
        // Returns a fresh copy on each call, so callers may modify the list freely.
        return new ArrayList<>(samlIdpConfigurationData.acceptedIssuers);
    }

    @Override
    public String getIdpId() {
        return samlIdpConfigurationData.idpId;
    }

    public String getRelayStateParameterName() {
        return samlIdpConfigurationData.relayStateParameterName;
    }

    public boolean isSignRequests() {
        return samlIdpConfigurationData.signRequests;
    }

    public SAMLWrapper.Binding getSelectedLoginBinding() {
        return samlIdpConfigurationData.selectedLoginBinding;
    }

    public boolean isAcceptUnsignedLogoutResponse() {
        return samlIdpConfigurationData.acceptUnsignedLogoutResponse;
    }

    /**
     * Only REDIRECT maps to the wrapper's REDIRECT binding; every other choice, DISABLE included,
     * yields POST, so callers should check isEnableSingleLogout before relying on this.
     */
    public SAMLWrapper.Binding getSelectedLogoutBinding() {
        if (samlIdpConfigurationData.selectedLogoutBinding == SamlIdpConfigurationData.LogoutBinding.REDIRECT) {
            return SAMLWrapper.Binding.REDIRECT;
        }
        return SAMLWrapper.Binding.POST;
    }

    public SAMLWrapper.NameIdFormat getNameIdFormatInRequest() {
        return samlIdpConfigurationData.nameIdFormatInRequest;
    }


    public boolean isAcceptUnsignedLogoutRequest() {
        return samlIdpConfigurationData.acceptUnsignedLogoutRequest;
    }

    public boolean isAcceptLogoutRequestWithoutSessionIndex() {
        return samlIdpConfigurationData.acceptLogoutRequestWithoutSessionIndex;
    }

    public boolean isSendLogoutResponseAfterLogoutRequest() {
        return samlIdpConfigurationData.sendLogoutResponseAfterLogoutRequest;
    }

    public AuthnContextComparisonType getAuthnContextComparisonType() {
        return samlIdpConfigurationData.authnContextComparisonType;
    }

    public List<String> getAuthnContextClassRefs() {
        return samlIdpConfigurationData.authnContextClassRefs;
    }

    public List<String> getAuthnContextDeclRefs() {
        return samlIdpConfigurationData.authnContextDeclRefs;
    }

    public SAMLWrapper.ProtocolBindingOfResponse getProtocolBindingOfResponse() {
        return samlIdpConfigurationData.protocolBindingOfResponse;
    }

    /**
     * Certificate validity checking is driven by the stored flag for denying messages signed with
     * expired certificates.
     */
    public boolean isCheckCertificateValidity() {
        return samlIdpConfigurationData.denyMessagesSignedWithExpiredCertificates;
    }

    @Override
    public boolean isEnableUserReactivation() {
        return samlIdpConfigurationData.enableUserReactivation;
    }

    public boolean isAddNonExistingGroups() {
        return samlIdpConfigurationData.addNonExistingGroups;
    }

    public boolean isRemoveFromGroups() {
        return samlIdpConfigurationData.removeFromGroups;
    }

    public boolean isAddNonExistingOrganizations() {
        return samlIdpConfigurationData.addNonExistingOrganizations;
    }

    public boolean isEnableUserCreation() {
        return samlIdpConfigurationData.enableUserCreation;
    }

    public boolean isEnableUserRenaming() {
        return samlIdpConfigurationData.enableUserRenaming;
    }

    public long getDirectoryIdForNewUsers() {
        return samlIdpConfigurationData.directoryIdForNewUsers;
    }

    public boolean isUpdateExisting() {
        return samlIdpConfigurationData.updateExisting;
    }

    public String getPostBindingLogoutResponseURL() {
        return samlIdpConfigurationData.postBindingLogoutResponseURL;
    }

    public String getRedirectBindingLogoutResponseURL() {
        return samlIdpConfigurationData.redirectBindingLogoutResponseURL;
    }

    @Override
    public String getFindByAttributeName() {
        return samlIdpConfigurationData.findByAttributeName;
    }

    /**
     * Read-only view of the transformers built in the constructor, keyed as the translator
     * produced them.
     */
    public Map<String, AttributeTransformer> getAttributeTransformerMap() {
        return Collections.unmodifiableMap(attributeTransformerMap);
    }

    /**
     * Exposes the same stored configs that the constructor translated, read-only, so they can be
     * inspected without rebuilding the transformers.
     */
    public List<AttributeTransformationConfig> getAttributeTransformationConfigs() {
        return Collections.unmodifiableList(samlIdpConfigurationData.attributeTransformations);
    }
}
