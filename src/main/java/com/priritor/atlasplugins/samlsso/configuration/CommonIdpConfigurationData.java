/*
 * Carries the settings every identity provider shares, whatever its protocol, as the abstract base
 * that the SAML, OIDC and OAuth2 configuration classes extend. When reading JSON, Jackson uses the
 * "protocolType" property already in the data to choose the subclass, and it also stores that
 * property in the field. Unknown properties are dropped. Subclasses copy these fields through the
 * protected copy constructor, and lists of providers sort by weight through compareTo.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.priritor.atlasplugins.samlsso.configuration.legacyloader.VersionedIdPConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Target;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The names below must match the protocolType values in stored JSON; a protocolType value with no
 * entry in this list cannot be turned back into an object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "protocolType", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = SamlIdpConfigurationData.class, name = "SAML"),
        @JsonSubTypes.Type(value = OidcIdpConfigurationData.class, name = "OIDC"),
        @JsonSubTypes.Type(value = OAuth2IdpConfigurationData.class, name = "OAU2")
})
public abstract class CommonIdpConfigurationData implements Comparable<CommonIdpConfigurationData>, VersionedIdPConfiguration {

    public enum UserUpdateMethod {
        NONE,
        SAML,
        CONNECTOR,
        CONNECTORANDSAML
    }

    public ProtocolType protocolType = ProtocolType.NONE;

    public IdPType idpType = IdPType.OTHER;

    public String idpId;

    public Integer weight;

    public Integer id = null;

    public String name;

    public String description;

    public String userSyncConnectorUID = "None";

    public AttributeTransformationConfig userSyncLookupTransformation = AttributeTransformationConfig.create(
            "ATTR_NAMEID",
            Target.Type.NONE,
            "US_LOOKUP"
    );

    public boolean enableAdditionalAuthentication = false;

    public boolean useUrlFromRequest = false;

    public String findByAttributeName = "ATTR_NAME";

    public List<AttributeTransformationConfig> attributeTransformations = null;

    public UserUpdateMethod userUpdateMethod = UserUpdateMethod.NONE;

    public boolean enableUserReactivation = true;

    public boolean allowChangingActiveStateOnConnectorUpdate = false;

    public boolean displayIdpButtonOnLoginPage = false;

    public String idpButtonText;

    // The IdP model has no newer version, so the object itself is returned unchanged.
    @Override
    public VersionedIdPConfiguration migrateToNewerModelVersion() {
        return this;
    }

    protected CommonIdpConfigurationData() {

    }

    // Field-by-field copy: strings, enums and numbers are assigned. The transformation list and
    // the lookup transformation are the same objects as in the source, so changing their contents
    // affects both configurations.
    protected CommonIdpConfigurationData(CommonIdpConfigurationData other) {
        protocolType = other.protocolType;
        idpType = other.idpType;
        idpId = other.idpId;
        id = other.id;
        weight = other.weight;
        name = other.name;
        description = other.description;
        userSyncConnectorUID = other.userSyncConnectorUID;
        userSyncLookupTransformation = other.userSyncLookupTransformation;
        enableAdditionalAuthentication = other.enableAdditionalAuthentication;
        useUrlFromRequest = other.useUrlFromRequest;
        attributeTransformations = other.attributeTransformations;
        findByAttributeName = other.findByAttributeName;
        userUpdateMethod = other.userUpdateMethod;
        enableUserReactivation = other.enableUserReactivation;
        allowChangingActiveStateOnConnectorUpdate = other.allowChangingActiveStateOnConnectorUpdate;
        displayIdpButtonOnLoginPage = other.displayIdpButtonOnLoginPage;
        idpButtonText = other.idpButtonText;
    }

    // Orders by weight ascending, so weight 1 comes before weight 5. Both weights must be set,
    // because a null weight on either side makes this call throw NullPointerException.
    @Override
    public int compareTo(@Nonnull CommonIdpConfigurationData other) {
        return weight.compareTo(other.weight);
    }
}
