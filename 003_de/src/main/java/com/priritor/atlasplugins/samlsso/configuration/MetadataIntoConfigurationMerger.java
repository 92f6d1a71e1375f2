/*
 * Merges IdP metadata into a new ConfigurationData built from the current one. Each metadata item
 * updates the IdP configuration with the same entity ID. When no configuration has that ID, it
 * creates one with defaults, the lowest free id and the lowest free multiple of ten as weight.
 * Endpoint URLs, login binding, certificates and attribute mapping are then overwritten from the
 * metadata, and the whole result is validated. The merged data and its validation result are
 * returned together, valid or not, and nothing is stored here.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.revalidate.api.ValidationResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MetadataIntoConfigurationMerger {

    private static final Logger logger = LoggerFactory.getLogger(com.priritor.atlasplugins.samlsso.configuration.MetadataIntoConfigurationMerger.class);

    private final ConfigurationDefaultSetter defaultSetter;
    private final ConfigurationDataValidator validator;

    @Autowired
    public MetadataIntoConfigurationMerger(ConfigurationDefaultSetter defaultSetter, ConfigurationDataValidator validator) {
        this.defaultSetter = defaultSetter;
        this.validator = validator;
    }

    /**
     * Returns the merged configuration together with its validation result even when validation
     * fails, so callers must check the result before using the configuration.
     */
    public MetadataMergeResult merge(@Nonnull ConfigurationData currentConfigurationData, @Nonnull Collection<IdPMetadata> metadataCollection) {
        // All changes below go to this new object, which is the one returned.
        ConfigurationData configurationData = new ConfigurationData(currentConfigurationData);
        // With no metadata the configuration is only validated and returned without changes.
        if (metadataCollection.isEmpty()) {
            logger.warn("metadataCollection is empty, nothing to merge.");
            return new MetadataMergeResult(configurationData, validator.validate(configurationData, null));
        }
        // Indexes the existing IdP configurations by entity ID; if two share an ID, the later one
        // in the list wins and is the one updated.
        Map<String, IdpConfigurationData> idpConfigurationMap = new HashMap<>();
        configurationData.idpConfigurations.forEach((idpConfiguration -> idpConfigurationMap.put(idpConfiguration.entityId, idpConfiguration)));

        metadataCollection.forEach(idPMetadata -> {
            // Configurations created in this loop are not put into the map, so two metadata items
            // with the same unknown entity ID each create their own configuration.
            IdpConfigurationData idpConfiguration = idpConfigurationMap.get(idPMetadata.getEntityId());
            if (idpConfiguration == null) {
                idpConfiguration = new IdpConfigurationData();
                defaultSetter.addDefaults(idpConfiguration);
                int id;
                // Picks the smallest positive id not yet in use; with ids 1, 2 and 4 it yields 3.
                // New entries are added to the list before the next item is handled, so later
                // searches see them.
                for (id = 1; containsId(configurationData.idpConfigurations, id); id++) {
                    // advance to the first unused id
                }
                idpConfiguration.id = id;
                int weight;
                // Weights are searched in steps of 10 starting at 10; with weights 10 and 30 the
                // new entry gets 20, and with 10 and 20 it gets 30.
                for (weight = 10; containsWeight(configurationData.idpConfigurations, weight); weight += 10) {
                    // advance to the first unused weight
                }
                idpConfiguration.weight = weight;
                if (!idPMetadata.getOrganizationNames().isEmpty()) {
                    // Uses whichever organization name the map yields first, so with several
                    // entries the choice follows the map's iteration order; for id 3 the name
                    // becomes "3: " followed by that name.
                    String currentName = idPMetadata.getOrganizationNames().values().iterator().next();
                    idpConfiguration.name = id + ": " + currentName;
                } else {
                    idpConfiguration.name = id + ": no name";
                }
                logger.debug("Creating new IdPConfiguration for {} with Id {} name {} and weight {}", idPMetadata.getEntityId(), idpConfiguration.id, idpConfiguration.name, idpConfiguration.weight);
                configurationData.idpConfigurations.add(idpConfiguration);
            }
            // From here on, existing and newly created configurations alike are overwritten from
            // the metadata.
            idpConfiguration.entityId = idPMetadata.getEntityId();
            idpConfiguration.postBindingURL = idPMetadata.getPostBindingURL();
            idpConfiguration.redirectBindingURL = idPMetadata.getRedirectBindingURL();
            // POST is preferred when both URLs exist; with neither, the binding keeps its previous
            // or default value and the log warns that validation will fail.
            if (idpConfiguration.postBindingURL != null) {
                idpConfiguration.selectedLoginBinding = SAMLWrapper.Binding.POST;
            } else if (idpConfiguration.redirectBindingURL != null) {
                idpConfiguration.selectedLoginBinding = SAMLWrapper.Binding.REDIRECT;
            } else {
                logger.warn("{}: no POST or REDIRECT binding URLs found, validating this config will fail!", idpConfiguration.entityId);
            }
            idpConfiguration.postBindingLogoutURL = idPMetadata.getPostBindingLogoutURL();
            idpConfiguration.redirectBindingLogoutURL = idPMetadata.getRedirectBindingLogoutURL();
            // Certificates and attribute mapping are replaced, not merged, so entries missing from
            // the metadata are dropped.
            idpConfiguration.certificates.clear();
            idpConfiguration.certificates.addAll(idPMetadata.getCertificates());
            idpConfiguration.attributeMapping.clear();
            idpConfiguration.attributeMapping.putAll(idPMetadata.getAttributeMapping());
        });
        // Validation covers the whole configuration, including IdPs that the metadata did not
        // touch.
        ValidationResult validationResult = validator.validate(configurationData, null);
        return new MetadataMergeResult(configurationData, validationResult);
    }

    /**
     * Linear scans over all configurations, used by the free-id and free-weight searches above.
     */
    private boolean containsId(Collection<IdpConfigurationData> idps, int id) {
        return idps.stream().anyMatch(idp -> idp.id == id);
    }

    private boolean containsWeight(Collection<IdpConfigurationData> idps, int weight) {
        return idps.stream().anyMatch(idp -> idp.weight == weight);
    }
}
