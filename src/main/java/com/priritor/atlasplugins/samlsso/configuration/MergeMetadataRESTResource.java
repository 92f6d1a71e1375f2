/*
 * REST endpoint that fetches IdP metadata from a URL, merges it into a configuration and
 * optionally stores the result. The configuration comes from the request body or from the running
 * configuration. A sysadmin check runs before any fetch, and the metadata URL and certificate are
 * resolved as described below. After the SAML wrapper reads the metadata, the merger builds and
 * validates the merged configuration. Every response is JSON sent with Utils.ccNoCache.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.metadata.MetadataIntoConfigurationMerger;
import com.priritor.atlasplugins.samlsso.configuration.metadata.MetadataMergeInformation;
import com.priritor.atlasplugins.samlsso.configuration.metadata.MultiIdPMetadataMergeResult;
import com.priritor.atlasplugins.samlsso.servlet.ErrorResponse;
import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.exception.MetadataException;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/mergeMetadata")
@Component
public class MergeMetadataRESTResource {

    private static final Logger logger = LoggerFactory.getLogger(MergeMetadataRESTResource.class);

    private final SAMLWrapper samlWrapper;
    /**
     * Source of the current configuration when the request carries none, and target of update when
     * storing is requested.
     */
    private final RunningConfiguration pluginConfiguration;
    private final MetadataIntoConfigurationMerger metadataMerger;
    private final PrivilegeChecker privilegeChecker;
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    public MergeMetadataRESTResource(final SAMLWrapper samlWrapper, RunningConfiguration pluginConfiguration,
        final PrivilegeChecker privilegeChecker, final MetadataIntoConfigurationMerger metadataMerger) {
        this.samlWrapper = samlWrapper;
        this.pluginConfiguration = pluginConfiguration;
        this.privilegeChecker = privilegeChecker;
        this.metadataMerger = metadataMerger;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response readMetadataFromURL(final String mergeInfoJson, @Context HttpServletRequest request)
        throws InsufficientUserPrivilegeException, IOException {
        final MetadataMergeInformation mergeInfo =
            objectMapper.readValue(mergeInfoJson, MetadataMergeInformation.class);

        this.privilegeChecker.checkPrivileges(request, this.privilegeChecker.getPrivilegeFactory().isSysadmin());

        ConfigurationData configurationData = mergeInfo.getConfigurationData();

        if (configurationData == null) {
            configurationData = pluginConfiguration.getConfigurationData();
        }

        // A configured commonMetadataUrl takes precedence over the URL in the request. The request
        // URL and its signing certificate are only used, and copied into the configuration, when
        // no URL is set.
        String metadataURL = configurationData.commonMetadataUrl;
        if (metadataURL == null || metadataURL.trim().isEmpty()) {
            metadataURL = mergeInfo.getMetadataURL();
            configurationData.commonMetadataUrl = mergeInfo.getMetadataURL();
            configurationData.commonMetadataCertificate = mergeInfo.getMetadataCertificate();
        }

        // Reached when neither the configuration nor the request supplies a non-blank URL; nothing
        // is fetched and 400 is returned.
        if (metadataURL == null || metadataURL.trim().isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(Utils.asJson(new ErrorResponse("no metadata URL provided")))
                .cacheControl(Utils.ccNoCache)
                .build();
        }

        try {
            final Collection<IdPMetadata> metadataCollection =
                samlWrapper.readMultipleIdPMetadata(metadataURL, mergeInfo.isIgnoreCertificate(),
                    configurationData.commonMetadataCertificate);

            final MultiIdPMetadataMergeResult mergeResult =
                metadataMerger.mergeMultiIdpMetadata(configurationData, metadataCollection);

            final boolean valid = mergeResult.getValidationResult().isValid();

            // Outcomes: storing a valid merge gives 200 with stored=true, or 500 if update reports
            // false. Storing an invalid merge gives 400 and stores nothing. Without storing, the
            // response is always 200, and the message tells whether validation passed.
            if (mergeInfo.isStore()) {
                if (valid) {
                    boolean updateResult = pluginConfiguration.update(mergeResult.getConfigurationData());
                    if (updateResult) {
                        mergeResult.setStored(true);
                        mergeResult.setMessage("Configuration update was successful");
                        return Response.ok().entity(Utils.asJson(mergeResult)).cacheControl(Utils.ccNoCache).build();
                    } else {
                        mergeResult.setMessage("Storing configuration failed, check log files");
                        return Response.serverError()
                            .entity(Utils.asJson(mergeResult))
                            .cacheControl(Utils.ccNoCache)
                            .build();
                    }
                } else {
                    mergeResult.setStored(false);
                    mergeResult.setMessage("Configuration validation failed and storing was requested");
                    return Response.status(Response.Status.BAD_REQUEST)
                        .entity(Utils.asJson(mergeResult))
                        .cacheControl(Utils.ccNoCache)
                        .build();
                }
            } else {
                if (valid) {
                    mergeResult.setMessage("Merge successful");
                } else {
                    mergeResult.setMessage("Merge successful, but configuration validation failed");
                }
                mergeResult.setStored(false);
                return Response.ok().entity(Utils.asJson(mergeResult)).cacheControl(Utils.ccNoCache).build();
            }

        } catch (MetadataException e) {
            logger.error("Fetching Metadata failed", e);
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(Utils.asJson(new ErrorResponse("Fetching Metadata failed: " + e.getMessage())))
                .cacheControl(Utils.ccNoCache)
                .build();
        }
    }
}
