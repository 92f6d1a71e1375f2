package com.priritor.atlasplugins.samlsso.configuration;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.AttributeTransformationConfigTranslator;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Read-only view of the settings every IdP has, whatever its protocol. The subclasses add the
 * protocol's own settings.
 */
public abstract class CommonRunningIdpConfiguration {

    /**
     * The data object is kept by reference, not copied, so every getter reads its current field
     * values and later edits to it show through this view.
     */
    private final CommonIdpConfigurationData commonIdpConfigurationData;
    /**
     * May be null. It is handed unchanged to every translator call below.
     */
    private final AtlasUserAdapter atlasUserAdapter;

    protected CommonRunningIdpConfiguration(@Nonnull CommonIdpConfigurationData commonIdpConfigurationData, @Nullable AtlasUserAdapter atlasUserAdapter) {
        this.commonIdpConfigurationData = commonIdpConfigurationData;
        this.atlasUserAdapter = atlasUserAdapter;
    }

    public Integer getId() {
        return commonIdpConfigurationData.id;
    }

    public String getIdpId() {
        return commonIdpConfigurationData.idpId;
    }

    public String getName() {
        return commonIdpConfigurationData.name;
    }

    public String getDescription() {
        return commonIdpConfigurationData.description;
    }

    public Integer getWeight() {
        return commonIdpConfigurationData.weight;
    }

    public ProtocolType getProtocolType() {
        return commonIdpConfigurationData.protocolType;
    }

    public IdPType getIdpType() {
        return commonIdpConfigurationData.idpType;
    }

    public CommonIdpConfigurationData.UserUpdateMethod getUserUpdateMethod() {
        return commonIdpConfigurationData.userUpdateMethod;
    }

    /**
     * The unique id of the user sync connector, "None" if there is none.
     */
    public String getUserSyncConnector() {
        return commonIdpConfigurationData.userSyncConnectorUID;
    }

    public String getFindByAttributeName() {
        return commonIdpConfigurationData.findByAttributeName;
    }

    public boolean isEnableUserReactivation() {
        return commonIdpConfigurationData.enableUserReactivation;
    }

    public boolean isAllowChangingActiveStateOnConnectorUpdate() {
        return commonIdpConfigurationData.allowChangingActiveStateOnConnectorUpdate;
    }

    public boolean isEnableAdditionalAuthentication() {
        return commonIdpConfigurationData.enableAdditionalAuthentication;
    }

    public boolean isUseUrlFromRequest() {
        return commonIdpConfigurationData.useUrlFromRequest;
    }

    public boolean shouldDisplayIdpButtonOnLoginPage() {
        return commonIdpConfigurationData.displayIdpButtonOnLoginPage;
    }

    public String getIdpButtonText() {
        return commonIdpConfigurationData.idpButtonText;
    }

    /**
     * The mapping of the attribute users are found by (findByAttributeName), null if there is none.
     */
    @Nullable
    public AttributeTransformationConfig getUserLookUpTransformationConfig() {
        if (commonIdpConfigurationData.attributeTransformations == null) {
            return null;
        }
        // Mappings without a target are skipped, and only the first match counts. If
        // findByAttributeName is null, a mapping whose target name is also null matches, because
        // Objects.equals(null, null) is true.
        return commonIdpConfigurationData.attributeTransformations.stream()
                .filter(config -> config.target != null && Objects.equals(config.target.name, commonIdpConfigurationData.findByAttributeName))
                .findFirst().orElse(null);
    }

    /**
     * Gives the value users are found by from the attributes of a login; null if the attribute has
     * no mapping or the mapping has no source.
     */
    @Nullable
    public AttributeTransformer getUserLookUpTransformer() {
        // Each call translates again; no transformer is cached here.
        AttributeTransformationConfig config = getUserLookUpTransformationConfig();
        return config == null ? null : AttributeTransformationConfigTranslator.translate(config, false, atlasUserAdapter);
    }

    public AttributeTransformationConfig getUserSyncLookupTransformationConfig() {
        return commonIdpConfigurationData.userSyncLookupTransformation;
    }

    /**
     * Gives the value the user sync connector looks the user up by.
     */
    @Nullable
    public AttributeTransformer getUserSyncLookupTransformer() {
        // Unlike getUserLookUpTransformer, there is no null check, so userSyncLookupTransformation
        // goes to the translator even when unset.
        return AttributeTransformationConfigTranslator.translate(commonIdpConfigurationData.userSyncLookupTransformation, false, atlasUserAdapter);
    }

    /**
     * The transformers of all attribute mappings, by target attribute name.
     */
    public Map<String, AttributeTransformer> getAttributeTransformerMap() {
        List<AttributeTransformationConfig> configs = commonIdpConfigurationData.attributeTransformations;
        if (configs == null) {
            // No mappings gives an empty map, never null.
            return Collections.emptyMap();
        }
        // The result is a new read-only map on each call; callers cannot add to or remove from it.
        return Collections.unmodifiableMap(new AttributeTransformationConfigTranslator(configs).withAtlasUserAdapter(atlasUserAdapter).translate());
    }
}
