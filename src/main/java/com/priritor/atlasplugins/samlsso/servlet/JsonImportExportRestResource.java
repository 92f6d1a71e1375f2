/*
 * Serves the plugin configuration for export and import under the REST path "/json". Both
 * operations are limited to system administrators through PrivilegeChecker. GET returns the
 * running configuration, with SAML defaults cleared, as a downloadable JSON attachment. POST takes
 * a JSON body whose "data" field holds either a JSON configuration or an XML support-info
 * document. XML input is version-checked, parsed by the legacy loader, turned back into JSON and
 * then loaded the same way as JSON input. The loaded configuration gets SAML defaults and a new
 * certificate and is returned as JSON.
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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/json")
public class JsonImportExportRestResource {

    private final RunningConfiguration pluginConfiguration;

    private final ConfigurationDefaultSetter configurationDefaultSetter;

    /**
     * Created here rather than injected, and used only for XML support-info imports.
     */
    private final SupportInfoLoader supportInfoLoader = new SupportInfoLoader();

    private final JsonConfigurationLoader jsonConfigurationLoader;

    private final PrivilegeChecker privilegeChecker;

    /**
     * Parses the POST body into ImportConfigDTO.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    private static final Logger logger = LoggerFactory.getLogger(JsonImportExportRestResource.class);

    @Autowired
    public JsonImportExportRestResource(RunningConfiguration pluginConfiguration, ConfigurationDefaultSetter configurationDefaultSetter, JsonConfigurationLoader jsonConfigurationLoader, PrivilegeChecker privilegeChecker) {
        this.pluginConfiguration = pluginConfiguration;
        this.configurationDefaultSetter = configurationDefaultSetter;
        this.jsonConfigurationLoader = jsonConfigurationLoader;
        this.privilegeChecker = privilegeChecker;
    }

    @GET
    @Produces("application/json")
    public Response get(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException, JsonProcessingException {
        // Runs before any configuration is read; callers who are not system administrators get
        // InsufficientUserPrivilegeException.
        privilegeChecker.checkSysAdmin(request);
        // The export goes through clearSamlDefaults, the counterpart of the addSamlDefaults call
        // used on import.
        ConfigurationData configData = configurationDefaultSetter.clearSamlDefaults(pluginConfiguration.getConfigurationData());
        // The Content-Disposition header makes browsers save the response as samlSingleSignOn.json
        // instead of showing it.
        return Response.ok(Utils.asJson(configData)).header("Content-Disposition", "attachment; filename=samlSingleSignOn.json").cacheControl(Utils.ccNoCache).build();
    }

    @POST
    @Consumes("application/json")
    public Response importConfiguration(String importConfigDTOString, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, IOException {
        privilegeChecker.checkSysAdmin(request);
        // Malformed JSON in the body surfaces as an IOException from readValue, not as a 400
        // response built here.
        ImportConfigDTO importConfigDTO = objectMapper.readValue(importConfigDTOString, ImportConfigDTO.class);
        String dataString = importConfigDTO.data;
        ConfigurationData loadedConfigurationData;
        if (dataString != null && !dataString.trim().isEmpty()) {
            // The format is chosen by the first non-blank character. A value starting with "<",
            // even after leading whitespace, takes the XML path; anything else is loaded as JSON.
            if (dataString.trim().startsWith("<")) {
                logger.debug("Content starts with <, this seems to be XML");

                try {
                    // This first pass reads only the version information, so that the second pass
                    // can parse the document for that version.
                    SupportInfoLoader.SupportInfoVersion supportInfoVersion = XMLLoader.load(dataString, SupportInfoLoader.SupportInfoVersion.class);
                    if (supportInfoVersion == null) {
                        return Response.status(Status.BAD_REQUEST).entity(Utils.createMessageForJson("Support info version is not set")).cacheControl(Utils.ccNoCache).build();
                    }

                    if (supportInfoVersion.configurationData == null) {
                        return Response.status(Status.BAD_REQUEST).entity(Utils.createMessageForJson("Config to import looks broken. Did you may try to import something which is not a config or supportInfo?")).cacheControl(Utils.ccNoCache).build();
                    }

                    // Versions above 12 are refused; for example, version 13 yields "Invalid
                    // configuration version 13, cannot load from a version higher than 12".
                    if (supportInfoVersion.getConfigurationVersion() > 12) {
                        StringBuilder errorMsg = (new StringBuilder()).append("Invalid configuration version ").append(supportInfoVersion.getConfigurationVersion()).append(", cannot load from a version higher than ").append(12);
                        logger.error(errorMsg.toString());
                        return Response.status(Status.BAD_REQUEST).entity(errorMsg.toString()).cacheControl(Utils.ccNoCache).build();
                    }

                    // The second pass parses the whole document for the detected version. getBytes
                    // uses the platform default charset.
                    V7SupportInfo supportInfo = this.supportInfoLoader.load(new ByteArrayInputStream(dataString.getBytes()), supportInfoVersion.getConfigurationVersion());
                    if (supportInfo.configurationData == null || supportInfo.ssoPluginInfo == null) {
                        return Response.status(Status.BAD_REQUEST).entity(Utils.createMessageForJson("Parsing data failed")).cacheControl(Utils.ccNoCache).build();
                    }

                    // Writing the legacy configuration back out as JSON lets both input formats go
                    // through the same jsonConfigurationLoader.
                    String v7ConfigAsJson = (new ObjectMapper()).writer().writeValueAsString(supportInfo.configurationData);

                    try {
                        loadedConfigurationData = this.jsonConfigurationLoader.load(v7ConfigAsJson, this.pluginConfiguration.getHostProduct());
                    } catch (ConfigurationLoadException e) {
                        Response response = this.responseFromException(e);
                        return response;
                    }
                } catch (XMLLoader.XMLLoadFailedException e) {
                    logger.warn("Reading configuration from upload failed", e);
                    return Response.status(Status.BAD_REQUEST).entity(Utils.createMessageForJson("Unmarshalling SupportInfo-object failed: " + e.getMessage())).cacheControl(Utils.ccNoCache).build();
                }
            } else {
                logger.debug("Assuming JSON-input");

                try {
                    loadedConfigurationData = this.jsonConfigurationLoader.load(dataString, this.pluginConfiguration.getHostProduct());
                } catch (ConfigurationLoadException e) {
                    return this.responseFromException(e);
                }
            }

            // Runs for both input paths: defaults are filled in and a new certificate is created
            // for the loaded data before it is returned.
            this.configurationDefaultSetter.addSamlDefaults(loadedConfigurationData,false);
            this.pluginConfiguration.createNewCertificate(loadedConfigurationData,false);
            return Response.ok(Utils.asJson(loadedConfigurationData)).cacheControl(Utils.ccNoCache).cacheControl(Utils.ccNoCache).build();
        } else {
            return Response.status(Status.BAD_REQUEST).entity(Utils.createMessageForJson("data is null or empty")).build();
        }
    }

    /**
     * Load failures become a 500 response, while invalid input gets a 400. The message text is the
     * same for the XML and JSON paths.
     */
    private Response responseFromException(Exception e) {
        logger.warn("Exception during import", e);
        return Response.serverError().entity(Utils.createMessageForJson("Unmarshalling SupportInfo-object failed: " + e.getMessage())).build();
    }

    /**
     * Shape of the request body: a JSON object whose "data" string holds the configuration to
     * import.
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
