/*
 * Adapts a stored IdP configuration record to the SAMLWrapperIdpConfiguration interface, and most
 * getters simply return its fields. The constructor does all the derived work once. It translates
 * the optional user sync/lookup transformation into a chain. It picks the attribute transformation
 * whose target name equals findByAttributeName and builds the user lookup chain from it. It builds
 * the runtime mapping chains from all attribute transformations, with static default groups and
 * organizations fed in as extra values. After construction nothing reassigns these fields; the
 * getters only read the state built there and the record handed in.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;

import de.priritor.retransform.api.AttributeTransformerChain;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.AttributeTransformationConfigTranslator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunningIdPConfiguration implements SAMLWrapperIdpConfiguration {

	private static final Logger logger = LoggerFactory.getLogger(RunningIdPConfiguration.class);

	/**
	 * Keys in the static-value map passed to the translator; the organizations entry below uses an
	 * inline literal key instead of a constant.
	 */
	public static final String ATTRIBUTE_DEFAULT_GROUPS = "ATTR_DEFAULT_GROUPS";
	public static final String ATTRIBUTE_DEFAULT_SD_CUSTOMER_GROUPS = "ATTR_DEFAULT_SD_CUSTOMER_GROUPS";
	private final IdpConfigurationData idpConfigurationData;
	/**
	 * Stays null when the record has no userSyncLookupTransformation, and its getter then returns
	 * null.
	 */
	private AttributeTransformerChain userSyncLookupTransformerChain;
	/**
	 * Stays null unless findByAttributeName is set and some attribute transformation targets
	 * exactly that name.
	 */
	private AttributeTransformerChain userLookupTransformerChain;
	private final Map<String, AttributeTransformerChain> attributeTransformerChainMap;

	public RunningIdPConfiguration(IdpConfigurationData idpConfigurationData, String applicationPrefix) {
		this.idpConfigurationData = idpConfigurationData;


		// build AttributeTransformationChain for Sync/Lookup
		if (idpConfigurationData.userSyncLookupTransformation != null) {
			userSyncLookupTransformerChain = AttributeTransformationConfigTranslator.translate(idpConfigurationData.userSyncLookupTransformation);
		}

		if (idpConfigurationData.findByAttributeName != null) {
			// attributeTransformations is iterated directly here, so it must be non-null whenever
			// findByAttributeName is set, or this loop throws NullPointerException.
			for (AttributeTransformationConfig attributeTransformationConfig : idpConfigurationData.attributeTransformations) {
				// The match is exact and case-sensitive, and the break keeps the first hit: with
				// findByAttributeName "email" and two transformations targeting "email", the
				// earlier one in the list builds the chain.
				if (idpConfigurationData.findByAttributeName.equals(attributeTransformationConfig.target.name)) {
					userLookupTransformerChain = AttributeTransformationConfigTranslator.translate(attributeTransformationConfig);
					break;
				}
			}
		}

		// Entries are added only when Utils.notNullOrEmpty accepts the list, so a rejected list
		// leaves its key absent rather than mapped to nothing. The map then goes to the translator
		// with applicationPrefix and three empty maps.
		Map<String, List<String>> staticValues = new HashMap<>();
		if(Utils.notNullOrEmpty(idpConfigurationData.groupsForNewUsers)){
			staticValues.put(ATTRIBUTE_DEFAULT_GROUPS, idpConfigurationData.groupsForNewUsers);
		}
		if(Utils.notNullOrEmpty(idpConfigurationData.groupsForNewSdCustomers)){
			staticValues.put(ATTRIBUTE_DEFAULT_SD_CUSTOMER_GROUPS, idpConfigurationData.groupsForNewSdCustomers);
		}
		if (Utils.notNullOrEmpty(idpConfigurationData.organizationsForNewSdCustomers)) {
			// Organizations for new service desk customers go under the literal key
			// "JIRA.ATTR_ORGANIZATIONS", not a class constant.
			staticValues.put("JIRA.ATTR_ORGANIZATIONS", idpConfigurationData.organizationsForNewSdCustomers);
		}
		// build AttributeTransformationChains for Runtime Mapping
		attributeTransformerChainMap = AttributeTransformationConfigTranslator.translate(
				idpConfigurationData.attributeTransformations,
				applicationPrefix,
				Collections.emptyMap(),
				Collections.emptyMap(),
				Collections.emptyMap(),
				staticValues
		);
		// Logging runs last, so the JSON dump includes the chains built above. The level check
		// skips serializing the whole object when debug output is off.
		if(logger.isDebugEnabled()){
			logger.debug("Loaded Idp Configuration: {}", Utils.asJsonString(this));
		}
	}

	@Override
	public Map<String, AttributeTransformerChain> getAttributeTransformerChainMap() {
		// Each call returns a read-only view, so callers cannot add or remove entries. The chains
		// inside are the same objects this instance holds.
		return Collections.unmodifiableMap(attributeTransformerChainMap);
	}


	@Override
	public Integer getId() {
		return idpConfigurationData.id;
	}

	@Override
	public Integer getWeight() {
		return idpConfigurationData.weight;
	}

	@Override
	public String getName() {
		return idpConfigurationData.name;
	}

	@Override
	public String getDescription() {
		return idpConfigurationData.description;
	}

	@Override
	public String getPostBindingURL() {
		return idpConfigurationData.postBindingURL;
	}

	@Override
	public String getPostBindingLogoutURL() {
		return idpConfigurationData.postBindingLogoutURL;
	}

	@Override
	public String getRedirectBindingURL() {
		return idpConfigurationData.redirectBindingURL;
	}

	@Override
	public String getRedirectBindingLogoutURL() {
		return idpConfigurationData.redirectBindingLogoutURL;
	}

	@Override
	public boolean isUseUrlFromRequest() {
		return idpConfigurationData.useUrlFromRequest;
	}

	@Override
	public List<String> getCertificatePEMs() {
		// Returns the record's list itself, not a copy, as do the other list getters here, so a
		// caller that changes it changes the stored configuration.
		return idpConfigurationData.certificates;
	}

	@Override
	public boolean isEnableSingleLogout() {
		// Single logout counts as enabled for every stored value other than DISABLE, including
		// null.
		return idpConfigurationData.selectedLogoutBinding != IdpConfigurationData.LogoutBinding.DISABLE;
	}

	@Override
	public String getEntityId() {
		return idpConfigurationData.entityId;
	}

	@Override
	public String getRelayStateParameterName() {
		return idpConfigurationData.relayStateParameterName;
	}

	@Override
	public boolean isSignRequests() {
		return idpConfigurationData.signRequests;
	}

	@Override
	public SAMLWrapper.Binding getSelectedLoginBinding() {
		return idpConfigurationData.selectedLoginBinding;
	}

	@Override
	public boolean isAcceptUnsignedLogoutResponse() {
		return idpConfigurationData.acceptUnsignedLogoutResponse;
	}

	@Override
	public SAMLWrapper.Binding getSelectedLogoutBinding() {
		// REDIRECT maps to REDIRECT, and every other value, including DISABLE and null, maps to
		// POST. Check isEnableSingleLogout before relying on this result.
		return idpConfigurationData.selectedLogoutBinding == IdpConfigurationData.LogoutBinding.REDIRECT
				? SAMLWrapper.Binding.REDIRECT
				: SAMLWrapper.Binding.POST;
	}

	@Override
	public SAMLWrapper.NameIdFormat getNameIdFormatInRequest() {
		return idpConfigurationData.nameIdFormatInRequest;
	}

	@Override
	public boolean isAcceptUnsignedLogoutRequest() {
		return idpConfigurationData.acceptUnsignedLogoutRequest;
	}

	@Override
	public boolean isAcceptLogoutRequestWithoutSessionIndex() {
		return idpConfigurationData.acceptLogoutRequestWithoutSessionIndex;
	}

	@Override
	public boolean isSendLogoutResponseAfterLogoutRequest() {
		return idpConfigurationData.sendLogoutResponseAfterLogoutRequest;
	}

	@Override
	public SAMLWrapperIdpConfiguration.AuthnContextComparisonType getAuthnContextComparisonType() {
		return idpConfigurationData.authnContextComparisonType;
	}

	@Override
	public List<String> getAuthnContextClassRefs() {
		return idpConfigurationData.authnContextClassRefs;
	}

	@Override
	public List<String> getAuthnContextDeclRefs() {
		return idpConfigurationData.authnContextDeclRefs;
	}

	@Override
	public SAMLWrapper.ProtocolBindingOfResponse getProtocolBindingOfResponse() {
		return idpConfigurationData.protocolBindingOfResponse;
	}

	@Override
	public boolean isCheckCertificateValidity() {
		// The interface's certificate validity check is backed by the record's
		// denyMessagesSignedWithExpiredCertificates flag.
		return idpConfigurationData.denyMessagesSignedWithExpiredCertificates;
	}

	/**
	 * Unlike the other getters this is not part of the interface, so callers need this concrete
	 * type to reach it.
	 */
	public IdpConfigurationData.UserUpdateMethod getUserUpdateMethod() {
		return idpConfigurationData.userUpdateMethod;
	}

	@Override
	public int getUserSyncConnector() {
		return idpConfigurationData.userSyncConnector;
	}

	@Override
	public boolean isEnableUserReactivation() {
		return idpConfigurationData.enableUserReactivation;
	}

	@Override
	public boolean isAddNonExistingGroups() {
		return idpConfigurationData.addNonExistingGroups;
	}

	@Override
	public boolean isRemoveFromGroups() {
		return idpConfigurationData.removeFromGroups;
	}

	@Override
	public boolean isAddNonExistingOrganizations() {
		return idpConfigurationData.addNonExistingOrganizations;
	}

	@Override
	public boolean isEnableUserCreation() {
		return idpConfigurationData.enableUserCreation;
	}

	@Override
	public boolean isEnableUserRenaming() {
		return idpConfigurationData.enableUserRenaming;
	}

	@Override
	public long getDirectoryIdForNewUsers() {
		return idpConfigurationData.directoryIdForNewUsers;
	}

	@Override
	public boolean isUpdateExisting() {
		return idpConfigurationData.updateExisting;
	}

	@Override
	public AttributeTransformerChain getUserSyncLookupTransformerChain() {
		// Null when the record had no sync/lookup transformation at construction.
		return userSyncLookupTransformerChain;
	}

	@Override
	public AttributeTransformerChain getUserLookupTransformerChain() {
			// Null when no attribute transformation matched findByAttributeName at construction.
			return userLookupTransformerChain;
	}

	@Override
	public String getPostBindingLogoutResponseURL() {
		return idpConfigurationData.postBindingLogoutResponseURL;
	}

	@Override
	public String getRedirectBindingLogoutResponseURL() {
		return idpConfigurationData.redirectBindingLogoutResponseURL;
	}

	@Override
	public boolean isEnableAdditionalAuthentication() {
		return idpConfigurationData.enableAdditionalAuthentication;
	}

	@Override
	public String getFindByAttributeName() {
		// The same name the constructor used to choose the user lookup chain.
		return idpConfigurationData.findByAttributeName;
	}
}
