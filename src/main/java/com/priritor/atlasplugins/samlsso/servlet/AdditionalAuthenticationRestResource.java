/*
 * REST endpoints that front an additional-authentication service: starting a confirmation request,
 * asking whether the feature applies to the current request, polling a request's status by id and
 * acknowledging it by token. Each method delegates to AdditionalAuthenticationService and maps its
 * result to an HTTP status. Results are serialized with Utils.asJsonString. The two nested classes
 * are the JSON shapes for the request body of the create call and the enabled check's answer.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.Utils;

import de.priritor.samlauth.api.AdditionalAuthenticationData;
import de.priritor.samlauth.api.AdditionalAuthenticationService;
import de.priritor.samlauth.api.AdditionalAuthenticationStatus;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/additionalauth")
public class AdditionalAuthenticationRestResource {
    private final AdditionalAuthenticationService additionalAuthenticationService;
    private final ObjectMapper objectMapper=new ObjectMapper();
    private static final Logger logger = LoggerFactory.getLogger(AdditionalAuthenticationRestResource.class);

    @Autowired
    public AdditionalAuthenticationRestResource(AdditionalAuthenticationService additionalAuthenticationService) {
        this.additionalAuthenticationService = additionalAuthenticationService;
    }

    @POST
    @Path("/new")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createNewAdditionalAuthentication(final String createNewStatusDTOString, @Context HttpServletRequest request){
        final CreateNewStatusDTO createNewStatusDTO;
        try {
            // The body is parsed manually so that malformed input returns 400 with no body instead
            // of an exception. The raw input is logged only after replacePatternBreakingCharacters
            // has processed it.
            createNewStatusDTO = objectMapper.readValue(createNewStatusDTOString, CreateNewStatusDTO.class);
        } catch (IOException e) {
            logger.warn("Could not parse CreateNewStatusDTO from {}", Utils.replacePatternBreakingCharacters(createNewStatusDTOString),e);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        // If the JSON has no confirmationMessage property, Jackson passes null to the DTO
        // constructor, and that null is forwarded to the service unchanged.
        final AdditionalAuthenticationData authenticationData = additionalAuthenticationService.requestAuthentication(request, createNewStatusDTO.getConfirmationMessage());
        return Response.ok().entity(Utils.asJsonString(authenticationData)).build();
    }
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/enabled")
    public Response isAdditionalAuthenticationEnabled(@Context HttpServletRequest request){
        // The answer is always 200. The boolean from isEnabledAndSamlSession is wrapped so that
        // the client gets an object with an enabled property rather than a bare value.
        return Response.ok().entity(Utils.asJsonString(new IsAdditionalAuthenticationEnabledResult(additionalAuthenticationService.isEnabledAndSamlSession(request)))).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/status/{id}")
    public Response getStatus(@PathParam("id") String id, @Context HttpServletRequest request){
        final AdditionalAuthenticationStatus status = additionalAuthenticationService.getStatus(id);
        // An id the service does not know (null status) maps to 404 instead of an empty 200.
        if (status==null) return Response.status(Response.Status.NOT_FOUND).build();
        return Response.ok().entity(Utils.asJsonString(status)).build();
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/ack/{token}")
    public Response acknowledge(@PathParam("token") String token, @Context HttpServletRequest request){
        // The service's boolean result decides the status: true gives an empty 200, and false
        // gives 404.
        if (additionalAuthenticationService.confirm(token))
            return Response.ok().build();
        else
            return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * Serialized only for output; the isEnabled getter makes Jackson emit the property name
     * "enabled".
     */
    @JsonAutoDetect
    public static class IsAdditionalAuthenticationEnabledResult {
        private final boolean enabled;

        public IsAdditionalAuthenticationEnabledResult(final boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
    /**
     * Input shape of the create endpoint; the annotated constructor lets Jackson set the final
     * field from the confirmationMessage property.
     */
    @JsonAutoDetect
    public static class CreateNewStatusDTO {
        private final String confirmationMessage;

        @JsonCreator
        public CreateNewStatusDTO(@JsonProperty("confirmationMessage") final String confirmationMessage) {
            this.confirmationMessage = confirmationMessage;
        }

        public String getConfirmationMessage() {
            return confirmationMessage;
        }
    }
}
