/*
 * Runs as a scheduler job that refreshes identity-provider metadata held in the plugin
 * configuration. The constructor registers this instance with the scheduler, and destroy
 * unregisters it when Spring disposes the bean. Each run first walks the configured SAML IdPs. It
 * fetches and merges metadata for each one that has auto reload and a URL, records a per-IdP
 * status, and saves the configuration if any fetch was attempted. It then loads the shared
 * multi-IdP metadata document, merges it, and stores a status that describes the outcome, whether
 * the merge was valid, failed validation or threw.
 */
package com.priritor.atlasplugins.samlsso.configuration.metadata.reload;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.metadata.MetadataIntoConfigurationMerger;
import com.priritor.atlasplugins.samlsso.configuration.metadata.MultiIdPMetadataMergeResult;
import com.priritor.atlasplugins.samlsso.configuration.metadata.MultiMetadataStatus;
import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.exception.MetadataException;

import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReloadMetadataJobRunner implements JobRunner, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(ReloadMetadataJobRunner.class);

    /**
     * The key is the class's canonical name, and jobs meant to reach this runner have to be
     * scheduled under this same key.
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(ReloadMetadataJobRunner.class.getCanonicalName());

    private final RunningConfiguration pluginConfiguration;
    private final SAMLWrapper samlWrapper;
    private final SchedulerService schedulerService;
    private final MetadataIntoConfigurationMerger metadataIntoConfigurationMerger;

    @Autowired
    public ReloadMetadataJobRunner(@ComponentImport SchedulerService schedulerService,
                                   RunningConfiguration pluginConfiguration,
                                   SAMLWrapper samlWrapper,
                                   MetadataIntoConfigurationMerger metadataIntoConfigurationMerger) {
        this.pluginConfiguration = pluginConfiguration;
        this.samlWrapper = samlWrapper;
        this.metadataIntoConfigurationMerger = metadataIntoConfigurationMerger;

        this.schedulerService = schedulerService;
        // Registering here lets the scheduler call runJob as soon as the bean is built, and
        // destroy reverses it under the same key.
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);

        logger.info("Created and registered ReloadMetadataJobRunner");
    }

    @Override
    public void destroy() {
        logger.debug("Unregistering {} from JobRunner", JOB_RUNNER_KEY);
        schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        logger.debug("Starting metadata reload");
        this.updateMetadata();

        return JobRunnerResponse.success();
    }

    //================================================================================
    // Logic
    //================================================================================

    /**
     * Reads metadata from identity provider and stores it in plugin configuration
     */
    public void updateMetadata() {
        // This becomes true once any IdP attempts a fetch, even a failed one, because
        // reloadSamlMetadata returns true as soon as it tries.
        boolean fetchedMetadataFromAtLeastOneIdP = false;
        ConfigurationData configurationData = pluginConfiguration.getConfigurationData();

        // Only SAML entries are reloaded here, and other subclasses of CommonIdpConfigurationData,
        // such as OAuth2, are skipped.
        for (CommonIdpConfigurationData idpConfig : configurationData.idpConfigurations) {
            if (idpConfig instanceof SamlIdpConfigurationData) {
                // The call sits before the || so that every SAML IdP is reloaded. If the flag came
                // first, short-circuiting would skip all IdPs after the first fetch.
                fetchedMetadataFromAtLeastOneIdP = this.reloadSamlMetadata((SamlIdpConfigurationData) idpConfig) || fetchedMetadataFromAtLeastOneIdP;
            }
        }

        if (fetchedMetadataFromAtLeastOneIdP) {
            logger.debug("Metadata was fetched, storing configuration");
            // This saves the same object whose SAML entries were changed in place, including their
            // reload status and timestamp.
            pluginConfiguration.update(configurationData);
        } else {
            logger.debug("No metadata fetch happened, no need to store config");
        }

        // Now reloading common metadata
        try {
            // The same configurationData object is passed on here, so the common merge starts from
            // the state that was just saved.
            MultiIdPMetadataMergeResult mergeResult = reloadCommonMetadata(configurationData);

            if (mergeResult.isChanged()) {
                logger.warn("\n=================================================\n" +
                        "Common IdP Metadata has changed:\n" +
                        "Added IdPs:   {}\n" +
                        "Changed IdPs: {}\n" +
                        "Removed IdPs: {}\n" +
                        "=================================================",
                        mergeResult.getAddedIds(),
                        mergeResult.getChangedIds(),
                        mergeResult.getRemovedIds()
                );
            } else {
                logger.info("Common IdP Metadata is not changed");
            }

            // A valid merge saves the merged configuration with its status. Otherwise the
            // configuration is re-read and only its status is replaced, so the rejected merged
            // data is never stored.
            if ((mergeResult.getValidationResult().isValid())) {
                ConfigurationData changedConfig = mergeResult.getConfigurationData();
                changedConfig.multiMetadataStatus = new MultiMetadataStatus(mergeResult);
                pluginConfiguration.update(changedConfig);
            } else {
                ConfigurationData currentConfigurationData = pluginConfiguration.getConfigurationData();
                currentConfigurationData.multiMetadataStatus = new MultiMetadataStatus(mergeResult);
                pluginConfiguration.update(currentConfigurationData);
            }
        } catch (MetadataException e) {
            logger.warn("Failed to load common metadata", e);
            ConfigurationData currentConfigurationData = pluginConfiguration.getConfigurationData();
            // The exception is turned into a merge result that wraps the current configuration,
            // the error message and three empty ID lists, so the stored status still reports the
            // failure.
            MultiIdPMetadataMergeResult failedResult = new MultiIdPMetadataMergeResult(false, currentConfigurationData, ValidationResult.create(), "Failed to load Metadata: " + e.getMessage(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
            currentConfigurationData.multiMetadataStatus = new MultiMetadataStatus(failedResult);

            pluginConfiguration.update(currentConfigurationData);
        }
    }

    private MultiIdPMetadataMergeResult reloadCommonMetadata(@Nonnull ConfigurationData configurationData) throws MetadataException {
        // Even when reloading is disabled or the URL is missing, the caller still writes a status
        // built from this result, with its message.
        if (!configurationData.commonMetadataAutoReload) {
            return MultiIdPMetadataMergeResult.createdUnchanged(configurationData, "Common Metadata Reloading is not enabled");
        }

        if (StringUtil.isNullOrEmpty(configurationData.commonMetadataUrl)) {
            return MultiIdPMetadataMergeResult.createdUnchanged(configurationData, "Common Metadata URL is not set");
        }

        Collection<IdPMetadata> metadataCollection = samlWrapper.readMultipleIdPMetadata(configurationData.commonMetadataUrl, false, configurationData.commonMetadataCertificate);

        return metadataIntoConfigurationMerger.mergeMultiIdpMetadata(configurationData, metadataCollection);
    }

    /**
     * Returns whether a fetch was attempted, not whether it succeeded or changed anything. Status
     * and timestamp are written directly onto samlConfig.
     */
    private boolean reloadSamlMetadata(SamlIdpConfigurationData samlConfig) {
        boolean fetched = false;
        // All four conditions must hold. For example, a set URL with useMetadataxml true gives no
        // fetch, and the method returns false.
        if (samlConfig.metadataurl != null && !samlConfig.metadataurl.isEmpty() && !samlConfig.useMetadataxml && samlConfig.autoReloadMetadata) {
            fetched = true;
            try {
                logger.debug("Checking metadata for IdP {} {} for updates on URL {}", samlConfig.id, samlConfig.name, samlConfig.metadataurl);
                // The timestamp is set before the fetch, so it records the attempt even when the
                // fetch throws.
                samlConfig.lastMetadataReload = System.currentTimeMillis();
                IdPMetadata idPMetadata = samlWrapper.readIdPMetadata(samlConfig.metadataurl, samlConfig.metadataignorecert, samlConfig.metadataSignatureCertificate);
                // The merge result alone decides the status: true gives UPDATED and false gives
                // ACTUAL.
                boolean hasChanged = metadataIntoConfigurationMerger.mergeIdpMetadata(samlConfig, idPMetadata);

                if (hasChanged) {
                    samlConfig.metadataReloadStatus = SamlIdpConfigurationData.MetadataReloadStatus.UPDATED;
                } else {
                    samlConfig.metadataReloadStatus = SamlIdpConfigurationData.MetadataReloadStatus.ACTUAL;
                }
            } catch (MetadataException e) {
                logger.error("Reloading metadata for IdP {} {} failed", samlConfig.id, samlConfig.name, e);
                // fetched stays true on failure, so updateMetadata still saves the configuration
                // and keeps the FAILED status and the timestamp.
                samlConfig.metadataReloadStatus = SamlIdpConfigurationData.MetadataReloadStatus.FAILED;
            }
        } else {
            logger.debug("Metadata reloading is not enabled for IdP {} {}", samlConfig.id, samlConfig.name);
        }
        return fetched;
    }
}
