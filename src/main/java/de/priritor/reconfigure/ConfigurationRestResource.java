/*
 * Serves the REST endpoints under /reconfigure that read, validate and update a plugin
 * configuration, plus its frontend definition, a heartbeat, support data and analytics data, all
 * keyed by a uiPath segment. Every endpoint first asks configurationService which privilege the
 * access mode and uiPath need. It hands that privilege to privilegeChecker, which yields the
 * caller's profile, and then asks the service whether web sudo is also needed, before any response
 * is built. Bodies may arrive wrapped in a Base64 envelope, which parseBase64 unwraps before parse
 * maps the JSON onto the configuration class the service names for that uiPath. Failures become
 * JSON error entities with status 400, 409 or 500, and most successful responses are marked
 * no-cache.
 */
package de.priritor.reconfigure;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.license.PluginProperties;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.analytics.ConfigAnalyticsPayload;
import de.priritor.reconfigure.api.AnalyticsProvider;
import de.priritor.reconfigure.api.ApplicationInformationProvider;
import de.priritor.reconfigure.api.Configuration;
import de.priritor.reconfigure.api.ConfigurationFailedException;
import de.priritor.reconfigure.api.ConfigurationService;
import de.priritor.reconfigure.api.FrontendDTO;
import de.priritor.reconfigure.api.PluginInformationProvider;
import de.priritor.reconfigure.api.SystemInformationApplicationProvider;
import de.priritor.reconfigure.api.SystemInformationProvider;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * C is the configuration type handled by the injected service; parse and update both produce and
 * pass values of this type.
 */
@Path("/reconfigure")
@Named("configurationRestResource")
public class ConfigurationRestResource<C extends Configuration>
{
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationRestResource.class);
    private final ConfigurationService<C> configurationService;
    private final AnalyticsProvider analyticsProvider;
    private final PrivilegeChecker privilegeChecker;
    /**
     * Mixins registered on this mapper by loadFrontendDto and loadConfiguration remain on it, so
     * they also affect every later serialization this resource does, including validate and update
     * results.
     */
    private final ObjectMapper objectMapper;

    private final ApplicationInformationProvider applicationInformationProvider;
    private final PluginInformationProvider pluginInformationProvider;
    private final SystemInformationProvider systemInformationProvider;
    private final SystemInformationApplicationProvider systemInformationApplicationProvider;

    @Inject
    public ConfigurationRestResource(ConfigurationService<C> configurationService,
                                     AnalyticsProvider analyticsProvider,
                                     PrivilegeChecker privilegeChecker,
                                     ApplicationInformationProvider applicationInformationProvider,
                                     PluginInformationProvider pluginInformationProvider,
                                     SystemInformationProvider systemInformationProvider,
                                     SystemInformationApplicationProvider systemInformationApplicationProvider)
    {
        this.configurationService = configurationService;
        this.analyticsProvider = analyticsProvider;
        this.privilegeChecker = privilegeChecker;
        this.objectMapper = Utils.getObjectMapper();
        this.applicationInformationProvider = applicationInformationProvider;
        this.pluginInformationProvider = pluginInformationProvider;
        this.systemInformationProvider = systemInformationProvider;
        this.systemInformationApplicationProvider = systemInformationApplicationProvider;
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/frontenddefinitionfragment/{uiPath}/{identifier}")
    @ReadOnlyAccessAllowed
    public Response loadFrontendDefinitionFragment(@Context HttpServletRequest request, @PathParam("uiPath") String uiPath, @PathParam("identifier") String identifier)
            throws InsufficientUserPrivilegeException, WebSudoRequiredException
    {
        // The fragment is looked up before the privilege and web sudo checks, but it is only
        // returned after both have passed; if either check throws, the fragment is discarded.
        final Optional<String> fragmentOpt = configurationService.getFrontendDefinitionFragment(uiPath, identifier);

        final UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.READ, uiPath));
        privilegeChecker.requireWebSudo(configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath), request, null );

        if (fragmentOpt.isPresent())
        {
            logger.debug("Loading frontendDTO fragment successful");
            // The fragment string is sent as the body unchanged, so it must already be valid JSON
            // for the declared media type.
            return Response.ok().cacheControl(Utils.CC_NO_CACHE).entity(fragmentOpt.get()).build();
        }

        if (logger.isWarnEnabled())
        {
            // The identifier comes from the URL, so line breaks and tabs are replaced to keep it
            // on one log line; the character class also matches '|', so "a|b" is logged as "a_b".
            logger.warn("Loading frontendDTO fragment failed. Fragment {} not found", identifier.replaceAll("[\n|\r|\t]", "_"));
        }

        return Response.status(Response.Status.NOT_FOUND).build();
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/frontenddto/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response loadFrontendDto(@Context HttpServletRequest request, @PathParam("uiPath") String uiPath) throws InsufficientUserPrivilegeException, WebSudoRequiredException
    {
        final UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.READ, uiPath));
        privilegeChecker.requireWebSudo(configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath), request, null);

        try
        {
            // The DTO is built for the checked user and request, so its content may differ per
            // caller.
            FrontendDTO<?> frontendDTO = configurationService.getFrontendDTO(request, userProfile, uiPath);
            // Registers IncludeNullMixin for the runtime class of the DTO's config, so null config
            // fields are written out instead of being dropped by the mapper's default inclusion
            // rules; the DTO wrapper class itself gets no mixin.
            objectMapper.addMixIn(frontendDTO.getConfig().getClass(), IncludeNullMixin.class);
            Response response = Response.ok().entity(objectMapper.writeValueAsString(frontendDTO)).cacheControl(Utils.CC_NO_CACHE).build();

            logger.debug("Loading frontendDTO successful");
            return response;
        }
        catch (ConfigurationFailedException | IOException e)
        {
            logger.warn("Loading frontendDTO failed", e);
            // Only service and serialization failures are caught; any other runtime exception
            // leaves the method uncaught.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ExceptionEntity(e).asJson()).build();
        }
    }

    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @POST
    @Path("/validate/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response validate(@Context HttpServletRequest request, @PathParam("uiPath") String uiPath, @QueryParam("useBase64") boolean useBase64, String jsonString)
            throws InsufficientUserPrivilegeException, WebSudoRequiredException
    {
        final UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.VALIDATE, uiPath));
        privilegeChecker.requireWebSudo(configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.VALIDATE, request, userProfile, uiPath), request, null);

        C config;
        try
        {
            String decoded = jsonString;
            if (useBase64)
            {
                decoded = parseBase64(jsonString);
            }

            config = parse(decoded, uiPath);
            logger.debug("Parsing configuration successful");
        }
        catch (Exception e)
        {
            logger.warn("Parsing configuration failed", e);
            return Response.status(Response.Status.BAD_REQUEST).entity(new ExceptionEntity(e).asJson()).build();
        }

        try
        {
            Response response = Response.ok().entity(objectMapper.writeValueAsString(configurationService.validate(config, uiPath))).cacheControl(Utils.CC_NO_CACHE).build();
            logger.debug("Validating configuration successful");
            return response;
        }
        catch (Exception e)
        {
            logger.warn("Validating configuration failed", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ExceptionEntity(e).asJson()).build();
        }
    }

    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @POST
    @Path("/validate/{uiPath}/{frontendStatePath}")
    @ReadOnlyAccessAllowed
    public Response validate(@Context HttpServletRequest request, @PathParam("uiPath") String uiPath, @PathParam("frontendStatePath") String frontendStatePath, @QueryParam("useBase64") boolean useBase64, String jsonString)
            throws InsufficientUserPrivilegeException, WebSudoRequiredException
    {
        final UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.VALIDATE, uiPath));
        privilegeChecker.requireWebSudo(configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.VALIDATE, request, userProfile, uiPath), request, null);
        try
        {
            String decoded = jsonString;
            if (useBase64)
            {
                decoded = parseBase64(jsonString);
            }

            ValidationResult validationResult = configurationService.validateFrontendStateFragment(decoded, uiPath, frontendStatePath);
            if (validationResult != null)
            {
                logger.debug("Validation Successful");
                return Response.ok().entity(objectMapper.writeValueAsString(validationResult)).cacheControl(Utils.CC_NO_CACHE).build();
            }
            else
            {
                logger.warn("Validation returned null");
                // Here a null result is mapped to 404 with a plain-text body, while every other
                // outcome returns JSON.
                return Response.status(Response.Status.NOT_FOUND).entity("Validation returned null").build();
            }
        }
        catch (Exception e)
        {
            logger.warn("Validating configuration failed", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ExceptionEntity(e).asJson()).build();
        }
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/config/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response loadConfiguration(@Context HttpServletRequest request, @PathParam("uiPath") String uiPath) throws InsufficientUserPrivilegeException, WebSudoRequiredException
    {
        final UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.READ, uiPath));
        privilegeChecker.requireWebSudo(configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath), request, null);
        try
        {
            C configuration = configurationService.getConfiguration(request, userProfile, uiPath);

            // Same mixin registration as in loadFrontendDto, this time for the configuration's own
            // runtime class, so its null fields appear in the output.
            objectMapper.addMixIn(configuration.getClass(), IncludeNullMixin.class);
            Response response = Response.ok().entity(objectMapper.writeValueAsString(configuration)).cacheControl(Utils.CC_NO_CACHE).build();
            logger.debug("Loading configuration successful");

            return response;
        }
        catch (ConfigurationFailedException | IOException e)
        {
            logger.warn("Loading configuration failed", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ExceptionEntity(e).asJson()).build();
        }
    }

    @Consumes(MediaType.APPLICATION_JSON)
    @PUT
    @Path("/config/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response update(@Context HttpServletRequest request, @PathParam("uiPath") String uiPath, @QueryParam("useBase64") boolean useBase64, String jsonString)
            throws InsufficientUserPrivilegeException, WebSudoRequiredException
    {
        PrivilegeChecker.AccessMode accessMode = PrivilegeChecker.AccessMode.WRITE;
        // When the application reports read-only mode, a separate access mode is used, so the
        // service can demand a different privilege and web sudo rule for writes made in that mode.
        if (applicationInformationProvider.getMutableApplicationInformation().isReadOnlyMode())
        {
            accessMode = PrivilegeChecker.AccessMode.WRITE_IN_READ_ONLY_MODE;
        }
        final UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), accessMode, uiPath));
        privilegeChecker.requireWebSudo(configurationService.isWebSudoRequired(accessMode, request, userProfile, uiPath), request, null);
        C sentConfig;
        try
        {
            String decoded = jsonString;
            if (useBase64)
            {
                decoded = parseBase64(jsonString);
            }

            sentConfig = parse(decoded, uiPath);
            logger.debug("Parsing configuration successful");
        }
        catch (IOException | IllegalArgumentException e)
        {
            logger.warn("Parsing configuration failed", e);
            return Response.status(Response.Status.BAD_REQUEST).entity(new ExceptionEntity(e).asJson()).build();
        }

        ValidationResult validationResult = configurationService.validate(sentConfig, uiPath);
        // An invalid config ends the request with 409 Conflict and the serialized ValidationResult
        // as the body, so the client can show the failures.
        if (!validationResult.isValid())
        {
            try
            {
                logger.debug("Response is valid");
                Response response = Response.status(Response.Status.CONFLICT).entity(objectMapper.writeValueAsString(validationResult)).build();
                return response;
            }
            catch (IOException e)
            {
                logger.warn("Sending validation error failed", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ExceptionEntity(e).asJson()).build();
            }
        }

        C config;

        /*
         * The update may return a different configuration than the one that was sent.
         * In this case, the returned config needs to be revalidated.
         */
        try
        {
            // The service receives the already computed validation result and the checked user
            // along with the config.
            config = configurationService.update(sentConfig, validationResult, uiPath, userProfile);
            logger.debug("Updating successful");
        }
        catch (Exception e)
        {
            logger.warn("Updating configuration failed", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ExceptionEntity(e).asJson()).build();
        }

        // if the original object is used, the validation result is the same as the previous one
        if (config != sentConfig)
        {
            validationResult = configurationService.validate(config, uiPath);
        }

        // The response body always has both keys, for example {"validationResult": {...},
        // "config": {...}}, describing the config as stored and not as sent.
        HashMap<String, Object> resultMap = new HashMap<>();
        resultMap.put("validationResult", validationResult);
        resultMap.put("config", config);
        try
        {
            Response response = Response.ok().entity(objectMapper.writeValueAsString(resultMap)).cacheControl(Utils.CC_NO_CACHE).build();
            logger.debug("Sending result successful");
            return response;
        }
        catch (Exception e)
        {
            logger.warn("Sending result failed", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ExceptionEntity(e).asJson()).build();
        }
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/heartbeat/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response getHeartbeat(@Context HttpServletRequest request, @PathParam("uiPath") String uiPath) throws InsufficientUserPrivilegeException, WebSudoRequiredException
    {
        // The heartbeat still needs READ privilege for the uiPath.
        UserProfile userProfile = privilegeChecker.checkPrivileges(request, configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.READ, uiPath));
        privilegeChecker.requireWebSudo(configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath), request, null);

        Map<String, Object> retVal = new HashMap<>();
        retVal.put("appBuildTimestamp", PluginProperties.get("buildTimestamp"));
        // The mutable information is rebuilt on each call, so the read-only flag reflects the
        // current state.
        retVal.put("mutableApplicationInformation", applicationInformationProvider.getMutableApplicationInformation());
        // The definition hash is only added when the plugin properties define
        // frontendDefinitionPath; otherwise the key is absent.
        if (PluginProperties.get("frontendDefinitionPath") != null)
        {
            Optional<String> frontendDefinition = configurationService.getFrontendDefinition(uiPath);
            if (frontendDefinition.isPresent())
            {
                // Optional.hashCode returns the hash of the present value, so this is the String
                // hash of the definition sent as decimal text; a client can compare it between
                // heartbeats to notice a changed definition.
                retVal.put("frontendDefinitionHashcode", Integer.toString(frontendDefinition.hashCode()));
            }
        }
        return Response.ok(Utils.toJson(retVal)).cacheControl(Utils.CC_NO_CACHE).build();
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("supportinformation/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response getSupportInformation(@Context HttpServletRequest request, @QueryParam("idList") final List<String> idList, @PathParam("uiPath") String uiPath) throws InsufficientUserPrivilegeException, WebSudoRequiredException
    {
        logger.debug("Request to access support information received. Checking privilege.");

        // Support data needs the stricter READ_PRIVILEGED mode rather than READ.
        UserProfile userProfile = privilegeChecker.checkPrivileges(request, configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.READ_PRIVILEGED, uiPath));
        privilegeChecker.requireWebSudo(configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ_PRIVILEGED, request, userProfile, uiPath), request, null);

        logger.debug("Privilege check successful. Fetching support information.");
        try
        {
            Map<String, Object> info = new HashMap<>();
            // The servlet path is passed as the frontend URL, and true marks this as a support
            // information request.
            info.put("appInfo", applicationInformationProvider.getApplicationInformation(request.getServletPath(), true));
            info.put("pluginInfo", pluginInformationProvider.getPluginInformation(request));
            info.put("systemInfo", systemInformationProvider.getSystemInformation());
            info.put("systemInfoApplication", systemInformationApplicationProvider.getSystemInformationApplication());

            // The four collected maps go to the service together with the optional idList, and the
            // service builds the final support data from them; a null result means 404.
            Map<String, Object> supportInfo = configurationService.getSupportInformation(request, userProfile, uiPath, info, idList);

            if (supportInfo == null)
            {
                return Response.status(Response.Status.NOT_FOUND).cacheControl(Utils.CC_NO_CACHE).build();
            }

            logger.debug("Creating support information successful");

            return Utils.toOkResponse(supportInfo);
        }
        catch (Exception e)
        {
            logger.warn("Creating support information failed", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ExceptionEntity(e).asJson()).build();
        }
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("improvementData/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response getAnalyticsPayload(@Context HttpServletRequest request, @QueryParam("previewConsentLevel") Integer previewConsentLevel, @PathParam("uiPath") String uiPath) throws InsufficientUserPrivilegeException, WebSudoRequiredException
    {
        logger.debug("Request to access analytics information received. Checking privilege.");

        // Analytics data has its own READ_ANALYTICS access mode.
        UserProfile userProfile = privilegeChecker.checkPrivileges(request, configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.READ_ANALYTICS, uiPath));
        privilegeChecker.requireWebSudo(configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ_ANALYTICS, request, userProfile, uiPath), request, null);

        logger.debug("Privilege check successful. Fetching data for analytics.");
        try
        {
            // previewConsentLevel is a boxed Integer and is null when the query parameter is
            // missing; it is passed to the provider unchanged.
            Optional<ConfigAnalyticsPayload> analyticsPayload = analyticsProvider.getAnalyticsPayload(previewConsentLevel);

            if (!analyticsPayload.isPresent())
            {
                logger.debug("Analytics consent not given. Returning empty data.");
                // An absent payload still answers with success, carrying null as its content, so
                // callers must accept an empty body.
                return Utils.toOkResponse(null);
            }
            else
            {
                logger.debug("Returning analytics bundle");
                return Utils.toOkResponse(analyticsPayload.get());
            }
        }
        catch (Exception e)
        {
            logger.warn("Creating analytics payload for frontend failed", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ExceptionEntity(e).asJson()).build();
        }
    }

    /**
     * Mixin applied to configuration classes so that Include.ALWAYS overrides the mapper's
     * null-skipping for their properties.
     */
    private @JsonInclude(value = JsonInclude.Include.ALWAYS) interface IncludeNullMixin
    {
    }

    /**
     * The target class depends on uiPath, so the same JSON can map to different configuration
     * types; malformed JSON or fields that don't match the class make readValue throw an
     * IOException subclass.
     */
    private C parse(String jsonString, String uiPath) throws IOException
    {
        Class<? extends C> configurationClass = configurationService.getConfigurationClass(uiPath);
        return objectMapper.readValue(jsonString, configurationClass);
    }

    /**
     * Parses the body as a JSON tree with a fresh mapper, independent of the configured one. If it
     * has an "encoded_config" field, that field's text is Base64-decoded and returned; for example
     * {"encoded_config":"e30="} gives "{}". A body without that field, including an array or a
     * plain value, is returned unchanged, while a body that is not JSON throws an IOException.
     */
    private String parseBase64(String encoded) throws IOException
    {
        final String ENCODED_CONFIG = "encoded_config";

        JsonNode node = new ObjectMapper().readValue(encoded, JsonNode.class);

        if (node.has(ENCODED_CONFIG))
        {
            // new String(byte[]) uses the platform default charset, so the decoded bytes are read
            // in that charset.
            return new String(Base64.getDecoder().decode(node.get(ENCODED_CONFIG).asText()));
        }
        return encoded;
    }
}
