/*
 * REST endpoints for system administrators to read, replace and clear the running plugin
 * configuration. Every method first checks sysadmin privilege through PrivilegeChecker, and every
 * response carries a no-cache header. Reads and updates of RunningConfiguration run inside a
 * TransactionTemplate. An update passes three checks in order: JSON loading, the current-version
 * check and validation. Only then is RunningConfiguration.update called, and a false or null
 * result becomes a server error.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/")
@Component
public class PluginConfigurationRestResource {

    private final static Logger logger = LoggerFactory.getLogger(PluginConfigurationRestResource.class);
    private final TransactionTemplate transactionTemplate;
    private final RunningConfiguration runningConfiguration;
    private final ConfigurationDataValidator configurationDataValidator;
    private final JsonConfigurationLoader jsonConfigurationLoader;
    private final PrivilegeChecker privilegeChecker;

    @Autowired
    public PluginConfigurationRestResource(RunningConfiguration runningConfiguration, PrivilegeChecker privilegeChecker, JsonConfigurationLoader jsonConfigurationLoader, ConfigurationDataValidator configurationDataValidator, @ComponentImport TransactionTemplate transactionTemplate) {
        logger.debug("Constructing PluginConfigurationRestResource");
        this.runningConfiguration = runningConfiguration;
        this.jsonConfigurationLoader = jsonConfigurationLoader;
        this.privilegeChecker = privilegeChecker;
        this.transactionTemplate = transactionTemplate;
        this.configurationDataValidator = configurationDataValidator;
    }

    @GET
    @Path("config")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConfig(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException, JsonProcessingException {
        privilegeChecker.checkSysAdmin(request);
        // The configuration is read inside a transaction and serialized to JSON; a serialization
        // failure propagates as JsonProcessingException.
        return Response.ok(Utils.asJson(transactionTemplate.execute(runningConfiguration::getConfigurationData))).cacheControl(Utils.ccNoCache).build();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ReadOnlyAccessAllowed
    @Path("config")
    public Response updateConfig(String configJsonString, @Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException, JsonProcessingException {
        privilegeChecker.checkSysAdmin(request);
        ConfigurationData config;
        try {
            // The host product is passed to the loader together with the JSON; any
            // ConfigurationLoadException becomes a 500 carrying its message as JSON.
            config = jsonConfigurationLoader.load(configJsonString, runningConfiguration.getHostProduct());
        } catch (ConfigurationLoadException e) {
            if (logger.isErrorEnabled()) {
                logger.error("Parsing configuration from JSON failed: ", e);
            }
            return Response.serverError().entity(Utils.createMessageForJson("Parsing configuration failed: " + e.getMessage())).cacheControl(Utils.ccNoCache).build();
        }
        // Only the current version is accepted; the loader has migrated older ones, anything else
        // is rejected.
        if (config.version != ConfigurationData.CURRENT_VERSION) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Utils.createMessageForJson("Updating configuration failed, the configuration version does not correspond to the current version " + ConfigurationData.CURRENT_VERSION)).cacheControl(Utils.ccNoCache).build();
        }
        // Invalid data gets a 400 with the full validation result as JSON, so the client can show
        // each problem, and the running configuration is left as it was.
        ValidationResult validationResult = configurationDataValidator.validate(config, null);
        if (!validationResult.isValid()) {
            if (logger.isErrorEnabled()) {
                logger.error("Configuration data is not valid: {}", validationResult);
            }
            return Response.status(Response.Status.BAD_REQUEST).entity(Utils.asJson(validationResult)).cacheControl(Utils.ccNoCache).build();
        }

        // The update runs in a transaction; Boolean.TRUE.equals treats a null result like false,
        // so both lead to a 500.
        Boolean updateResult = transactionTemplate.execute(() -> runningConfiguration.update(config));

        if (Boolean.TRUE.equals(updateResult)) {
            // Success answers 204 with no body.
            return Response.noContent().cacheControl(Utils.ccNoCache).build();
        } else {
            logger.error("Updating configuration failed, check logfiles for more details");
            return Response.serverError().cacheControl(Utils.ccNoCache).entity(Utils.createMessageForJson("Updating configuration failed, check logfiles for more details")).build();
        }
    }

    @DELETE
    @ReadOnlyAccessAllowed
    @Path("/config")
    public Response deleteConfig(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        logger.warn("received a DELETE-request");
        // Clears the running configuration and answers 204 with no body; no version check or
        // validation applies to this request.
        runningConfiguration.clear();
        return Response.noContent().cacheControl(Utils.ccNoCache).build();
    }
}
