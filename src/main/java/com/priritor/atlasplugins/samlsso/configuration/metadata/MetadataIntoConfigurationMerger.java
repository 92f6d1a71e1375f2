/*
 * Folds parsed SAML IdP metadata into the plugin configuration. mergeMultiIdpMetadata matches each
 * metadata entry to a SAML IdP configuration by idpId. When none matches, it creates a
 * configuration with a free id and weight. It renames metadata-created IdPs through a compiled
 * Groovy expression and copies endpoints, certificates and attribute mapping through
 * mergeIdpMetadata. It then drops metadata-created IdPs missing from the collection, validates the
 * result and reports the added, changed and removed idpIds.
 */
package com.priritor.atlasplugins.samlsso.configuration.metadata;

import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.commons.validate.api.ValidationResult;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean: the default setter fills each new IdP configuration, and the validator checks the
 * merged configuration before it is returned.
 */
@Component
public class MetadataIntoConfigurationMerger {
    private static final Logger logger = LoggerFactory.getLogger(MetadataIntoConfigurationMerger.class);

    private final ConfigurationDefaultSetter defaultSetter;

    private final ConfigurationDataValidator validator;

    @Autowired
    public MetadataIntoConfigurationMerger(ConfigurationDefaultSetter defaultSetter, ConfigurationDataValidator validator) {
        this.defaultSetter = defaultSetter;
        this.validator = validator;
    }

    /**
     * Null-safe inequality used for every string field of the merge: two nulls are equal, null
     * against a value differs in either direction, and otherwise equals decides. For example,
     * differs(null, null) is false, while differs("a", null) and differs(null, "a") are true.
     */
    public static boolean differs(String dataInConfig, String dataInMetadata) {
        if (dataInConfig == null && dataInMetadata == null) {
            return false;
        }
        if (dataInConfig != null && dataInMetadata == null) {
            return true;
        }
        if (dataInConfig == null) {
            return true;
        }
        return !dataInConfig.equals(dataInMetadata);
    }

    /**
     * Keeps selectedLoginBinding consistent with the available login URLs and returns true only
     * when it altered it. With both URLs present the existing choice stands; with only a redirect
     * URL it forces REDIRECT; in every other case, including when neither URL is set, it forces
     * POST.
     */
    private boolean updateSelectedLoginBinding(SamlIdpConfigurationData idpConfiguration) {
        if (idpConfiguration.postBindingURL != null && idpConfiguration.redirectBindingURL != null) {
            return false;
        }
        if (idpConfiguration.postBindingURL == null && idpConfiguration.redirectBindingURL != null) {
            //There is only a redirect-binding-url
            if (idpConfiguration.selectedLoginBinding != SAMLWrapper.Binding.REDIRECT) {
                idpConfiguration.selectedLoginBinding = SAMLWrapper.Binding.REDIRECT;
                return true;
            } else {
                return false;
            }
        } else {
            //There is no redirect-binding-url, so fall back to POST
            if (idpConfiguration.selectedLoginBinding != SAMLWrapper.Binding.POST) {
                idpConfiguration.selectedLoginBinding = SAMLWrapper.Binding.POST;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Overwrites every field that differs from the metadata, including with null values, which
     * clear the configured field. It sets metadataReloadStatus to UPDATED or ACTUAL and returns
     * whether anything changed.
     */
    public boolean mergeIdpMetadata(@Nonnull SamlIdpConfigurationData idpConfiguration, @Nonnull IdPMetadata idPMetadata) {
        logger.debug("Merging IdP metadata for {}", idpConfiguration.idpId);
        boolean changed = false;
        if (differs(idpConfiguration.idpId, idPMetadata.getIdpId())) {
            idpConfiguration.idpId = idPMetadata.getIdpId();
            changed = true;
            logger.debug("idpId differs");
        }
        if (differs(idpConfiguration.postBindingURL, idPMetadata.getPostBindingURL())) {
            idpConfiguration.postBindingURL = idPMetadata.getPostBindingURL();
            changed = true;
            logger.debug("postBindingURL differs");
        }
        if (differs(idpConfiguration.redirectBindingURL, idPMetadata.getRedirectBindingURL())) {
            idpConfiguration.redirectBindingURL = idPMetadata.getRedirectBindingURL();
            changed = true;
            logger.debug("redirectBindingURL differs");
        }
        // Runs after both login URLs are taken from the metadata, so the binding follows the new
        // URLs. The call sits left of || so it is evaluated even when changed is already true.
        changed = updateSelectedLoginBinding(idpConfiguration) || changed;

        if (differs(idpConfiguration.postBindingLogoutURL, idPMetadata.getPostBindingLogoutURL())) {
            idpConfiguration.postBindingLogoutURL = idPMetadata.getPostBindingLogoutURL();
            changed = true;
            logger.debug("postBindingLogoutURL differs");
        }
        if (differs(idpConfiguration.postBindingLogoutResponseURL, idPMetadata.getPostBindingLogoutResponseURL())) {
            idpConfiguration.postBindingLogoutResponseURL = idPMetadata.getPostBindingLogoutResponseURL();
            changed = true;
            logger.debug("postBindingLogoutResponseURL differs");
        }
        if (differs(idpConfiguration.redirectBindingLogoutURL, idPMetadata.getRedirectBindingLogoutURL())) {
            idpConfiguration.redirectBindingLogoutURL = idPMetadata.getRedirectBindingLogoutURL();
            changed = true;
            logger.debug("redirectBindingLogoutURL differs");
        }
        if (differs(idpConfiguration.redirectBindingLogoutResponseURL, idPMetadata.getRedirectBindingLogoutResponseURL())) {
            idpConfiguration.redirectBindingLogoutResponseURL = idPMetadata.getRedirectBindingLogoutResponseURL();
            changed = true;
            logger.debug("redirectBindingLogoutResponseURL differs");
        }
        // Compares certificates ignoring order: equal size plus mutual containment. Configured [A,
        // B] against metadata [B, A] counts as unchanged, while [A] against [A, B] fails the size
        // check and is replaced.
        if (idpConfiguration.certificates.size() != idPMetadata.getCertificates().size() ||
                (!new HashSet<>(idpConfiguration.certificates).containsAll(idPMetadata.getCertificates()) || (!new HashSet<>(idPMetadata.getCertificates()).containsAll(idpConfiguration.certificates)))) {
            idpConfiguration.certificates.clear();
            idpConfiguration.certificates.addAll(idPMetadata.getCertificates());
            changed = true;
            logger.debug("certificates differ");
        }
        // Any difference replaces the whole mapping instead of patching single entries.
        if (!(idpConfiguration.attributeMapping.equals(idPMetadata.getAttributeMapping()))) {
            idpConfiguration.attributeMapping.clear();
            idpConfiguration.attributeMapping.putAll(idPMetadata.getAttributeMapping());
            changed = true;
            logger.debug("attributeMapping differs");
        }
        if (changed) {
            idpConfiguration.metadataReloadStatus = SamlIdpConfigurationData.MetadataReloadStatus.UPDATED;
        } else {
            idpConfiguration.metadataReloadStatus = SamlIdpConfigurationData.MetadataReloadStatus.ACTUAL;
        }
        return changed;
    }

    /**
     * Compiles the expression into a reusable Script. groovy.xml and groovy.xml.dom are
     * star-imported, so the expression can use their classes without import statements. In
     * mergeMultiIdpMetadata this runs before the loop, so a compile error ends the merge before
     * any IdP is created or renamed.
     */
    public static Script createGenerateNameForIdpScript(@Nonnull String groovyCode) {
        ImportCustomizer importCustomizer = new ImportCustomizer();
        importCustomizer.addStarImports("groovy.xml", "groovy.xml.dom");

        CompilerConfiguration compilerConfiguration = new CompilerConfiguration();
        compilerConfiguration.addCompilationCustomizers(importCustomizer);

        GroovyShell groovyShell = new GroovyShell(compilerConfiguration);

        return groovyShell.parse(groovyCode);
    }

    /**
     * Binds the metadata as md and the configuration id as id, runs the script and converts its
     * result with String.valueOf, so a null result becomes the text "null". The binding is set on
     * the Script object itself, so each call replaces the previous call's variables.
     */
    public String generateNameForIdP(Script generateNameForIdpScript, IdPMetadata idPMetadata, int id) {
        Binding binding = new Binding();
        binding.setVariable("md", idPMetadata);
        binding.setVariable("id", id);
        generateNameForIdpScript.setBinding(binding);
        Object result = generateNameForIdpScript.run();
        return String.valueOf(result);
    }

    @Nonnull
    public MultiIdPMetadataMergeResult mergeMultiIdpMetadata(@Nonnull ConfigurationData currentConfigurationData, @Nonnull Collection<IdPMetadata> metadataCollection) {
        List<String> addedIdpIds = new ArrayList<>();
        List<String> changedIdpIds = new ArrayList<>();
        // All changes go into this new ConfigurationData built from the current one; it is the
        // object returned in the result.
        ConfigurationData configurationData = new ConfigurationData(currentConfigurationData);
        // The early return matters: with an empty collection, the removal step would treat every
        // metadata-created IdP as gone and delete it.
        if (metadataCollection.isEmpty()) {
            logger.warn("metadataCollection is empty, nothing to merge.");
            return new MultiIdPMetadataMergeResult(configurationData, validator.validate(configurationData, null), "Metadata-collection is empty, nothing to merge", Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        }
        Map<String, SamlIdpConfigurationData> idpConfigurationMap = new HashMap<>();
        // Indexes existing SAML IdPs by idpId; other IdP types are skipped, and when two share an
        // idpId the later one in the list wins.
        configurationData.idpConfigurations.stream().filter(SamlIdpConfigurationData.class::isInstance).forEach(idp -> idpConfigurationMap.put(idp.idpId, (SamlIdpConfigurationData) idp));

        Script generateNameForIdPScript = createGenerateNameForIdpScript(configurationData.idpNameFromMetadataExpression);

        for (IdPMetadata idPMetadata : metadataCollection) {
            boolean added = false;
            SamlIdpConfigurationData idpConfiguration = idpConfigurationMap.get(idPMetadata.getIdpId());
            // No configuration has this idpId, so one is created and appended to
            // configurationData; mergeIdpMetadata below fills in its idpId.
            if (idpConfiguration == null) {
                idpConfiguration = createNewIdPConfigurationData(configurationData);
                added = true;
            }
            boolean changed = false;
            // Only IdPs created from metadata get generated names, and that includes every IdP
            // created in this loop; manually configured IdPs keep their names.
            if (idpConfiguration.createdFromMetadata) {
                String generatedIdPName = generateNameForIdP(generateNameForIdPScript, idPMetadata, idpConfiguration.id);
                if (!generatedIdPName.equals(idpConfiguration.name)) {
                    idpConfiguration.name = generatedIdPName;
                    changed = true;
                }
            }
            // mergeIdpMetadata stands first so it always runs; a rename alone still counts as a
            // change.
            changed = mergeIdpMetadata(idpConfiguration, idPMetadata) || changed;
            // A new IdP is reported only as added, never also as changed.
            if (added) {
                logger.debug("IdP {} is added", idpConfiguration.idpId);
                addedIdpIds.add(idpConfiguration.idpId);
            } else if (changed) {
                logger.debug("IdP {} is changed", idpConfiguration.idpId);
                changedIdpIds.add(idpConfiguration.idpId);
            } else {
                logger.debug("IdP {} is not modified", idpConfiguration.idpId);
            }
        }
        // Removal runs after the loop; IdPs just created carry idpIds from the collection, so they
        // survive it.
        List<String> removedIds = removeIdPsNoLongerInMetadata(metadataCollection, configurationData);
        ValidationResult validationResult = validator.validate(configurationData, null);
        return new MultiIdPMetadataMergeResult(configurationData, validationResult, "", changedIdpIds, addedIdpIds, removedIds);
    }

    /**
     * Builds an IdP with SAML defaults, the smallest unused id counting from 1, and the smallest
     * unused multiple of 10 as weight. With ids 1, 2, 4 and weights 10, 20, 40, it gets id 3 and
     * weight 30. It is marked createdFromMetadata, so later merges may rename or remove it.
     */
    private SamlIdpConfigurationData createNewIdPConfigurationData(ConfigurationData configurationData) {
        SamlIdpConfigurationData idpConfiguration;
        idpConfiguration = new SamlIdpConfigurationData();
        defaultSetter.addSamlDefaults(idpConfiguration);
        int id = 1;
        while (containsId(configurationData.idpConfigurations, id)) {
            id++;
        }
        idpConfiguration.id = id;

        int weight = 10;
        while (containsWeight(configurationData.idpConfigurations, weight)) {
            weight += 10;
        }
        idpConfiguration.weight = weight;
        idpConfiguration.createdFromMetadata = true;
        idpConfiguration.autoReloadMetadata = false;
        // The idpId and name logged here are whatever the defaults set, since the metadata is
        // merged in only afterwards.
        logger.debug("Creating new IdPConfiguration for {} with Id {} name {} and weight {}", idpConfiguration.idpId, idpConfiguration.id, idpConfiguration.name, idpConfiguration.weight);
        configurationData.idpConfigurations.add(idpConfiguration);
        return idpConfiguration;
    }

    /**
     * Collects metadata-created SAML IdPs whose idpId is absent from the collection and returns
     * those idpIds. Manually created IdPs and other IdP types stay.
     */
    private List<String> removeIdPsNoLongerInMetadata(Collection<IdPMetadata> metadataCollection, ConfigurationData configurationData) {
        Set<String> idsFromMetadata = metadataCollection.stream().map(IdPMetadata::getIdpId).collect(Collectors.toSet());
        List<String> removedIds = new ArrayList<>();
        List<SamlIdpConfigurationData> configsToRemove = new ArrayList<>();
        for (CommonIdpConfigurationData currentIdp : configurationData.idpConfigurations) {
            if (currentIdp instanceof SamlIdpConfigurationData) {
                SamlIdpConfigurationData currentSamlIdp = (SamlIdpConfigurationData) currentIdp;
                if (currentSamlIdp.createdFromMetadata && !idsFromMetadata.contains(currentSamlIdp.idpId)) {
                    configsToRemove.add(currentSamlIdp);
                    removedIds.add(currentSamlIdp.idpId);
                }
            }
        }
        // Removal is deferred so idpConfigurations is not modified while it is being iterated.
        configurationData.idpConfigurations.removeAll(configsToRemove);
        return removedIds;
    }

    /**
     * Linear scans called once per candidate value while searching for a free id or weight.
     */
    private boolean containsId(Collection<CommonIdpConfigurationData> idPs, int id) {
        return idPs.stream().anyMatch(idp -> idp.id == id);
    }

    private boolean containsWeight(Collection<CommonIdpConfigurationData> idPs, int weight) {
        return idPs.stream().anyMatch(idp -> idp.weight == weight);
    }

}
