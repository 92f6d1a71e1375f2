/*
 * Refreshes identity-provider metadata on behalf of the scheduler and writes the results back into
 * the running plugin configuration. The constructor registers the instance under JOB_RUNNER_KEY,
 * the same key the scheduler class uses for its job, and destroy unregisters it. Each run goes
 * through updateMetadata. First, every SAML IdP with auto reload enabled is fetched and merged,
 * and the configuration is stored if any fetch was attempted. Then the common multi-IdP metadata
 * is merged and stored together with its status. The IdP objects are changed in place inside the
 * configuration read at the start, so both stores carry those changes.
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

import java.util.Collection;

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
     * The key is derived from the class name. The scheduler class passes this same key when it
     * builds its job config, which links scheduled runs to this runner.
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(ReloadMetadataJobRunner.class.getCanonicalName());

    private final RunningConfiguration pluginConfiguration;
    private final SAMLWrapper samlWrapper;
    private final SchedulerService schedulerService;
    private final MetadataIntoConfigurationMerger metadataIntoConfigurationMerger;

    @Autowired
    public ReloadMetadataJobRunner(@ComponentImport SchedulerService schedulerService, RunningConfiguration pluginConfiguration, SAMLWrapper samlWrapper, MetadataIntoConfigurationMerger metadataIntoConfigurationMerger) {
        this.pluginConfiguration = pluginConfiguration;
        this.samlWrapper = samlWrapper;
        this.metadataIntoConfigurationMerger = metadataIntoConfigurationMerger;
        this.schedulerService = schedulerService;
        // Registration happens as soon as the component is created, and destroy undoes it on
        // shutdown.
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);
        logger.info("Created and registered ReloadMetadataJobRunner");
    }

    @Override
    public void destroy() {
        logger.debug("Unregistering {} from JobRunner", JOB_RUNNER_KEY);
        schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
    }

    @Override
    public @Nullable JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        logger.debug("Starting metadata reload");
        updateMetadata();
        // Reload failures are handled inside updateMetadata as FAILED statuses or unchanged
        // results, so a run that returns here reports success.
        return JobRunnerResponse.success();
    }


    /*
    Executed periodically by the scheduled job, can also be called directly
     */
    public void updateMetadata() {
        boolean fetchedMetadataFromAtLeastOneIdP = false;
        ConfigurationData configurationData = pluginConfiguration.getConfigurationData();
        // update SAML metadata
        for (CommonIdpConfigurationData idpConfig : configurationData.idpConfigurations) {
            if (idpConfig instanceof SamlIdpConfigurationData) {
                // The reload call sits before the || so that it runs for every SAML IdP. With the
                // flag first, short-circuiting would skip every IdP after the first fetch.
                fetchedMetadataFromAtLeastOneIdP = reloadSamlMetadata((SamlIdpConfigurationData) idpConfig) || fetchedMetadataFromAtLeastOneIdP;
            }
        }
        //save the configuration if any metadata was fetched
        if(fetchedMetadataFromAtLeastOneIdP){
            logger.debug("Metadata was fetched, storing configuration");
            // This stores the SAML changes, including the timestamps and statuses set by failed
            // attempts, because a fetch counts as attempted even when it throws.
            pluginConfiguration.update(configurationData);
        }else{
            logger.debug("No metadata fetch happened, no need to store config");
        }

        // update common metadata
        MultiIdPMetadataMergeResult mergeResult = reloadCommonMetadata(configurationData);
        if (mergeResult.isChanged()) {
            logger.warn("\n=================================================" +
                            "\nCommon IdP Metadata has changed:" +
                            "\nAdded IdPs:   {}" +
                            "\nChanged IdPs: {}" +
                            "\nRemoved IdPs: {}" +
                            "\n=================================================",
                    mergeResult.getAddedIds(),
                    mergeResult.getChangedIds(),
                    mergeResult.getRemovedIds());
        } else {
            logger.info("Common IdP Metadata is not changed");
        }
        // The configuration from the merge result is stored even when nothing changed, so
        // multiMetadataStatus, including the reason for an unchanged result, is updated on every
        // run.
        ConfigurationData changedConfig = mergeResult.getConfigurationData();
        changedConfig.multiMetadataStatus = new MultiMetadataStatus(mergeResult);
        pluginConfiguration.update(changedConfig);

    }


    /*
    loads common metadata from the common metadata URL and merges it into the configuration
     */
    private MultiIdPMetadataMergeResult reloadCommonMetadata(@Nonnull ConfigurationData configurationData) {
        // Each early return hands back the configuration with a reason instead of throwing, so
        // updateMetadata can always record a status. The cases, in order, are auto reload switched
        // off, a null or empty URL, and a load failure.
        if (!configurationData.commonMetadataAutoReload) {
            return MultiIdPMetadataMergeResult.createdUnchanged(configurationData, "Common Metadata Reloading is not enabled");
        }
        if (StringUtil.isNullOrEmpty(configurationData.commonMetadataUrl)) {
            return MultiIdPMetadataMergeResult.createdUnchanged(configurationData, "Common Metadata URL is not set");
        }
        try {
            Collection<IdPMetadata> metadataCollection = samlWrapper.readMultipleIdPMetadata(
                    configurationData.commonMetadataUrl,
                    false,
                    configurationData.commonMetadataCertificate);
            return metadataIntoConfigurationMerger.mergeMultiIdpMetadata(configurationData, metadataCollection);
        } catch (MetadataException e) {
            logger.warn("Failed to load common metadata", e);
            return MultiIdPMetadataMergeResult.createdUnchanged(configurationData, "Failed to load Metadata: " + e.getMessage());
        }

    }

    /*
    Loads metadata for a given SAML IdP and merges it into its configuration.
    Returns true if a fetch was attempted.
     */
    private boolean reloadSamlMetadata(SamlIdpConfigurationData samlConfig) {
        boolean fetched = false;
        // The reload is skipped when there is no metadata URL, when useMetadataxml is set, or when
        // auto reload is off. Example: a URL is set but useMetadataxml is true, so nothing is
        // fetched and false is returned.
        if (samlConfig.metadataurl == null || samlConfig.metadataurl.isEmpty()||samlConfig.useMetadataxml || !samlConfig.autoReloadMetadata) {
            logger.debug("Metadata reloading is not enabled for IdP {} {}", samlConfig.id, samlConfig.name);
        } else {
            // This is set before the read, so an attempt that throws still counts as a fetch and
            // its FAILED status gets stored.
            fetched = true;
            try {
                logger.debug("Checking metadata for IdP {} {} for updates on URL {}", samlConfig.id, samlConfig.name, samlConfig.metadataurl);
                // The timestamp is taken before the read, so it records the attempt whether it
                // succeeds or fails.
                samlConfig.lastMetadataReload = System.currentTimeMillis();
                IdPMetadata idPMetadata = samlWrapper.readIdPMetadata(
                        samlConfig.metadataurl,
                        samlConfig.metadataignorecert,
                        samlConfig.metadataSignatureCertificate);
                // UPDATED means the merge changed this IdP's settings, and ACTUAL means the
                // fetched metadata matched what was already stored.
                boolean hasChanged = metadataIntoConfigurationMerger.mergeIdpMetadata(samlConfig, idPMetadata);
                if(hasChanged){
                    samlConfig.metadataReloadStatus = SamlIdpConfigurationData.MetadataReloadStatus.UPDATED;
                }else{
                    samlConfig.metadataReloadStatus = SamlIdpConfigurationData.MetadataReloadStatus.ACTUAL;
                }
            } catch (MetadataException e) {
                logger.error("Reloading metadata for IdP {} {} failed", samlConfig.id, samlConfig.name, e);
                samlConfig.metadataReloadStatus = SamlIdpConfigurationData.MetadataReloadStatus.FAILED;
            }
        }
        return fetched;
    }
}
