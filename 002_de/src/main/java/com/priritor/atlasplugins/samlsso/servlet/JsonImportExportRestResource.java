/*
 * Serves the plugin configuration as a downloadable JSON file and accepts an uploaded
 * configuration in JSON or XML support-info form. Both endpoints run the sysadmin privilege check
 * before touching any configuration. On import, XML is read twice: once for its version and once
 * in full. It is then turned into JSON, so both formats reach the same JsonConfigurationLoader
 * call. The loaded data gets its SAML defaults and a new certificate, and is returned as JSON.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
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

import static com.priritor.atlasplugins.samlsso.Utils.asJson;
import static com.priritor.atlasplugins.samlsso.Utils.ccNoCache;
import static com.priritor.atlasplugins.samlsso.Utils.createMessageForJson;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

@Component
@Path("/json")
public class JsonImportExportRestResource {

  private final RunningConfiguration pluginConfiguration;
  private final ConfigurationDefaultSetter configurationDefaultSetter;
  /**
   * Built here rather than injected; the single instance serves every XML import this component
   * handles.
   */
  private final SupportInfoLoader supportInfoLoader = new SupportInfoLoader();
  private final JsonConfigurationLoader jsonConfigurationLoader;
  private final PrivilegeChecker privilegeChecker;
  /**
   * Default Jackson settings, so a request body with properties other than "data" fails to bind
   * and the IOException leaves the method.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();
  private static final Logger logger = LoggerFactory.getLogger(JsonImportExportRestResource.class);


  @Autowired
  public JsonImportExportRestResource(RunningConfiguration pluginConfiguration,
                              ConfigurationDefaultSetter configurationDefaultSetter,
                                      JsonConfigurationLoader jsonConfigurationLoader,
                                      final PrivilegeChecker privilegeChecker) {
    this.pluginConfiguration = pluginConfiguration;
    this.configurationDefaultSetter = configurationDefaultSetter;
    this.jsonConfigurationLoader = jsonConfigurationLoader;
    this.privilegeChecker = privilegeChecker;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response get(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException, JsonProcessingException {
        // An InsufficientUserPrivilegeException thrown here leaves the method before the
        // configuration is read.
        privilegeChecker.checkSysAdmin(request);
    ConfigurationData configurationData = pluginConfiguration.getConfigurationData();
    // The exported file carries the configuration returned by clearSamlDefaults, and
    // importConfiguration puts the defaults back with addSamlDefaults.
    configurationData = configurationDefaultSetter.clearSamlDefaults(configurationData);

    // The Content-Disposition header makes browsers save the body as samlSingleSignOn.json instead
    // of displaying it.
    return Response.ok(asJson(configurationData))
        .header("Content-Disposition", "attachment; filename=samlSingleSignOn.json")
        .cacheControl(ccNoCache)
        .build();
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  public Response importConfiguration(final String importConfigDTOString, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, IOException {
    privilegeChecker.checkSysAdmin(request);

    // The body is a wrapper object whose "data" string holds the real configuration text; a body
    // without "data" binds to null and is rejected just below.
    ImportConfigDTO importConfigDTO = objectMapper.readValue(importConfigDTOString, ImportConfigDTO.class);
    String dataString = importConfigDTO.getData();
    // Whitespace-only content counts as empty: "data": "   " gets a 400 rather than reaching
    // either loader.
    if (dataString == null || dataString.trim().isEmpty()) {
      return Response.status(BAD_REQUEST)
              .entity(createMessageForJson("data is null or empty"))
              .build();
    }
    ConfigurationData loadedConfigurationData;
    // The format is chosen by the first non-blank character, so "  <supportInfo…" takes the XML
    // branch and "{…" takes the JSON branch.
    if (dataString.trim().startsWith("<")) {
      logger.debug("Content starts with <, this seems to be XML");
      try {
        // This first pass reads only the version information, which picks the version-specific
        // parsing further down.
        SupportInfoLoader.SupportInfoVersion supportInfoVersion = XMLLoader.load(dataString, SupportInfoLoader.SupportInfoVersion.class);

        if (supportInfoVersion == null) {
          return Response.status(Response.Status.BAD_REQUEST)
                  .entity(createMessageForJson("Support info version is not set"))
                  .cacheControl(ccNoCache)
                  .build();
        }

        if (supportInfoVersion.configurationData == null) {
          return Response.status(Response.Status.BAD_REQUEST)
                  .entity(createMessageForJson("Config to import looks broken. Did you may try to import something which is not a config or supportInfo?"))
                  .cacheControl(ccNoCache)
                  .build();
        }

        // Versions above 14 are refused, so a file declaring 15 gets a 400 with the plain-text
        // message below.
        if (supportInfoVersion.getConfigurationVersion() > 14) {
          String errorMsg = "Invalid configuration version " + supportInfoVersion.getConfigurationVersion() + ", cannot load from a version higher than " + 14;
          logger.error(errorMsg);
          return Response.status(Response.Status.BAD_REQUEST)
                  .entity(errorMsg)
                  .cacheControl(ccNoCache)
                  .build();
        }

        // The second, full parse reads the same text again, using the version found in the first
        // pass.
        V7SupportInfo supportInfo = this.supportInfoLoader.load(
                new ByteArrayInputStream(dataString.getBytes()),
                supportInfoVersion.getConfigurationVersion());

        // Both parts must be present; a support-info file with only one of them is rejected as a
        // parse failure.
        if (supportInfo.configurationData == null || supportInfo.ssoPluginInfo == null) {
          return Response.status(Response.Status.BAD_REQUEST)
                  .entity(createMessageForJson("Parsing data failed"))
                  .cacheControl(ccNoCache)
                  .build();
        }

        // The legacy configuration is re-serialised to JSON so that XML and JSON imports are
        // validated by one loader against the host product.
        String v7ConfigAsJson = new ObjectMapper().writer().writeValueAsString(supportInfo.configurationData);
        try {
        loadedConfigurationData = this.jsonConfigurationLoader.load(v7ConfigAsJson, this.pluginConfiguration.getHostProduct());
        } catch (ConfigurationLoadException e) {
          // Loader failures produce a 500 through responseFromException, unlike the 400 responses
          // used for input checks above.
          return responseFromException(e);
        }

      } catch (XMLLoader.XMLLoadFailedException e) {
          // Malformed XML ends as a 400 whose message includes the parser's error text.
          logger.warn("Reading configuration from upload failed", e);
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(createMessageForJson("Unmarshalling SupportInfo-object failed: " + e.getMessage()))
                .cacheControl(ccNoCache)
                .build();
      }

    } else {
      logger.debug("Assuming JSON-input");
      try {
        loadedConfigurationData = this.jsonConfigurationLoader.load(dataString, this.pluginConfiguration.getHostProduct());
      } catch (ConfigurationLoadException e) {
        return responseFromException(e);
      }
    }

    // Restores the SAML defaults that the export removed; the second argument is passed as false.
    this.configurationDefaultSetter.addSamlDefaults(loadedConfigurationData, false);
    // A certificate is created for the imported data before the response is built; the returned
    // data is not written back to pluginConfiguration here.
    this.pluginConfiguration.createNewCertificate(loadedConfigurationData, false);
    return Response.ok(asJson(loadedConfigurationData))
            .cacheControl(ccNoCache)
            .cacheControl(ccNoCache)
            .build();
  }

  /**
   * Logs the full exception at warn level and sends its message to the client inside a JSON
   * message body with status 500.
   */
  private Response responseFromException(Exception e) {
    logger.warn("Exception during import", e);
    return Response.serverError()
            .entity(createMessageForJson("Unmarshalling SupportInfo-object failed: " + e.getMessage()))
            .build();
  }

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
