/*
 * Exposes the plugin configuration as a downloadable JSON document and turns an uploaded JSON or
 * XML document back into a configuration object for system administrators. The GET endpoint strips
 * defaults from the running configuration and serializes it. The POST endpoint unwraps a DTO and
 * picks a parser by the first non-blank character. XML is parsed twice, first for its version and
 * then with a version-specific loader, and its configuration is re-serialized to JSON. From there
 * both formats go through the same JSON loader, get defaults added back and pass through
 * createNewCertificate before the result is returned.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.XMLLoader;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationLoadException;
import com.priritor.atlasplugins.samlsso.configuration.JsonConfigurationLoader;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.legacyloader.SupportInfoLoader;
import com.priritor.atlasplugins.samlsso.configuration.legacyloader.V7SupportInfo;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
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

@Component
@Path("/json")
public class JsonImportExportRestResource {
    private final RunningConfiguration pluginConfiguration;
    private final ConfigurationDefaultSetter configurationDefaultSetter;
    private final SupportInfoLoader supportInfoLoader=new SupportInfoLoader();
    private final JsonConfigurationLoader jsonConfigurationLoader;
    private final PrivilegeChecker privilegeChecker;

    /**
     * Used only to parse the incoming request body into ImportConfigDTO; the XML path builds its
     * own mapper for re-serialization.
     */
    private final ObjectMapper objectMapper=new ObjectMapper();

    private static final Logger logger = LoggerFactory.getLogger(JsonImportExportRestResource.class);

    @Autowired
    public JsonImportExportRestResource(RunningConfiguration pluginConfiguration, ConfigurationDefaultSetter configurationDefaultSetter, JsonConfigurationLoader jsonConfigurationLoader, PrivilegeChecker privilegeChecker) {
        this.pluginConfiguration = pluginConfiguration;
        this.configurationDefaultSetter = configurationDefaultSetter;
        this.jsonConfigurationLoader = jsonConfigurationLoader;
        this.privilegeChecker = privilegeChecker;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException, JsonProcessingException {
        // The privilege check runs before the configuration is read, so a failing check throws
        // InsufficientUserPrivilegeException and nothing is exported.
        privilegeChecker.checkSysAdmin(request);
        // The running configuration passes through clearDefaults before serialization;
        // importConfiguration calls addDefaults on whatever it loads.
        ConfigurationData configData=configurationDefaultSetter.clearDefaults(pluginConfiguration.getConfigurationData());
        // The Content-Disposition header makes browsers save the JSON as samlSingleSignOn.json
        // instead of displaying it.
        return Response.ok(Utils.asJson(configData))
                .header( "Content-Disposition", "attachment; filename=samlSingleSignOn.json" )
                .cacheControl(Utils.ccNoCache)
                .build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response importConfiguration(final String importConfigDTOString, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, IOException {
        privilegeChecker.checkSysAdmin(request);
        final ImportConfigDTO importConfigDTO;

        // A body that is not valid JSON makes readValue throw an IOException out of the method. A
        // JSON object without a data property yields a DTO whose data is null, which the next
        // check rejects.
        importConfigDTO = objectMapper.readValue(importConfigDTOString, ImportConfigDTO.class);

        final String dataString=importConfigDTO.data;

        // Whitespace-only data counts as empty, so "   " also gets the 400 response.
        if (dataString==null || dataString.trim().isEmpty()){
            return Response.status(Response.Status.BAD_REQUEST).entity(Utils.createMessageForJson("data is null or empty")).build();
        }
        ConfigurationData loadedConfigurationData;
        // Only the first non-blank character picks the format: "  <supportInfo ...>" goes down the
        // XML path, while "{...}" or anything else is handed to the JSON loader.
        if (dataString.trim().startsWith("<")){
            logger.debug("Content starts with <, this seems to be XML");

            final SupportInfoLoader.SupportInfoVersion supportInfoVersion;
            try {
                // This first pass reads the upload only far enough to get the configuration
                // version and check that a configurationData element exists.
                supportInfoVersion = XMLLoader.load(dataString, SupportInfoLoader.SupportInfoVersion.class);
                if (supportInfoVersion==null) return Response.status(Response.Status.BAD_REQUEST).entity(Utils.createMessageForJson("Support info version is not set")).cacheControl(Utils.ccNoCache).build();
                if (supportInfoVersion.configurationData==null) return Response.status(Response.Status.BAD_REQUEST).entity(Utils.createMessageForJson("Config to import looks broken. Did you may try to import something which is not a config or supportInfo?")).cacheControl(Utils.ccNoCache).build();
                // Uploads newer than version 10 are refused. For example, version 11 returns 400
                // with "Invalid configuration version 11, cannot load from a version higher than
                // 10", sent as the plain message rather than through createMessageForJson.
                if (supportInfoVersion.getConfigurationVersion()>10){
                    String errorMsg = "Invalid configuration version " + supportInfoVersion.getConfigurationVersion() + ", cannot load from a version higher than " + 10;
                    logger.error(errorMsg);
                    return Response.status(Response.Status.BAD_REQUEST).entity(errorMsg).cacheControl(Utils.ccNoCache).build();
                }
                // The second pass parses the same text again, now with the loader chosen by the
                // version from the first pass.
                final V7SupportInfo supportInfo = supportInfoLoader.load(new ByteArrayInputStream(dataString.getBytes()), supportInfoVersion.getConfigurationVersion());
                // Both configurationData and ssoPluginInfo must be present. Without either, the
                // upload is rejected before any conversion.
                if (supportInfo.configurationData == null || supportInfo.ssoPluginInfo == null) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(Utils.createMessageForJson("Parsing data failed")).cacheControl(Utils.ccNoCache).build();
                }
                // The legacy configuration is written to JSON so that XML uploads end up in the
                // same JSON loader and validation as JSON uploads.
                final String v7ConfigAsJson = new ObjectMapper().writer().writeValueAsString(supportInfo.configurationData);
                try {
                    loadedConfigurationData = jsonConfigurationLoader.load(v7ConfigAsJson, pluginConfiguration.getHostProduct());
                } catch (ConfigurationLoadException e) {
                    return responseFromException(e);
                }
            } catch (XMLLoader.XMLLoadFailedException e){
                logger.warn("Reading configuration from upload failed", e);
                return Response.status(Response.Status.BAD_REQUEST).entity(Utils.createMessageForJson("Unmarshalling SupportInfo-object failed: "+e.getMessage())).cacheControl(Utils.ccNoCache).build();
            }
        } else {
            logger.debug("Assuming JSON-input");
            try {
                loadedConfigurationData = jsonConfigurationLoader.load(dataString, pluginConfiguration.getHostProduct());
            } catch (ConfigurationLoadException e){
                return responseFromException(e);
            }
        }
        // Defaults are added back to the loaded data, because exports are written after
        // clearDefaults has run.
        configurationDefaultSetter.addDefaults(loadedConfigurationData, false);
        pluginConfiguration.createNewCertificate(loadedConfigurationData, false);

        return Response.ok(Utils.asJson(loadedConfigurationData)).cacheControl(Utils.ccNoCache).cacheControl(Utils.ccNoCache).build();
    }

    /**
     * Load failures from either format end up here and answer with status 500, unlike the 400
     * responses used for input that fails the earlier checks.
     */
    private Response responseFromException(Exception e){
        logger.warn("Exception during import", e);
        return Response.serverError().entity(Utils.createMessageForJson("Unmarshalling SupportInfo-object failed: "+e.getMessage())).build();
    }

    /**
     * Jackson builds the DTO through the annotated constructor. The enclosing resource reads the
     * private data field directly, which Java allows for a nested class.
     */
    public static class ImportConfigDTO {
        private final String data;

        @JsonCreator
        public ImportConfigDTO(@JsonProperty("data") String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }
    }
}
