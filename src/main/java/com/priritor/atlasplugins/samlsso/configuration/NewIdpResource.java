/*
 * REST endpoint that returns a proposed new IdP configuration for the client to add to its
 * configuration. It reads the client's current configuration from the request body and derives the
 * next id and weight from it. It then asks NewIdpConfigurationProvider for a template-based
 * configuration of the requested type. Nothing is stored; only the new entry is returned as JSON.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.Utils;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/newidp")
public class NewIdpResource {

    private final NewIdpConfigurationProvider newIdpConfigurationProvider;
    private final PrivilegeChecker privilegeChecker;
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    public NewIdpResource(NewIdpConfigurationProvider newIdpConfigurationProvider, PrivilegeChecker privilegeChecker) {
        this.newIdpConfigurationProvider = newIdpConfigurationProvider;
        this.privilegeChecker = privilegeChecker;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createNewIdP(String newIdPInformationString, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, IOException {
        // The privilege check runs before the body is parsed, so requests without sysadmin rights
        // never reach parsing.
        privilegeChecker.checkSysAdmin(request);
        // Malformed JSON leaves this method as an IOException rather than as a 400 response.
        NewIdPInformation newIdPInformation = objectMapper.readValue(newIdPInformationString, NewIdPInformation.class);

        ConfigurationData configurationData = newIdPInformation.currentConfigurationData;
        // Without a current configuration no id or weight can be derived, so the request is
        // rejected.
        if (configurationData == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        IdPType idpType;
        // A missing type falls back to OTHER, which the provider resolves to its OTHER template or
        // to the default one.
        if (newIdPInformation.idpType == null) {
            idpType = IdPType.OTHER;
        } else {
            idpType = newIdPInformation.idpType;
        }

        // The next id is max+1 and the next weight is max+10, without filling gaps: ids 1 and 3
        // with weights 10 and 30 give id 4 and weight 40, and an empty list gives id 1 and weight
        // 10.
        int maxId = configurationData.idpConfigurations.stream().mapToInt(idp -> idp.id).max().orElse(0);
        int maxWeight = configurationData.idpConfigurations.stream().mapToInt(idp -> idp.weight).max().orElse(0);

        CommonIdpConfigurationData newIdpConfig = newIdpConfigurationProvider.createNewIdPConfiguration(idpType, maxId + 1, maxWeight + 10);

        return Response.ok().entity(Utils.asJson(newIdpConfig)).build();
    }

    /**
     * Request body: the client's current configuration and the wanted IdP type, both possibly
     * null.
     */
    public static class NewIdPInformation {
        public ConfigurationData currentConfigurationData;
        public IdPType idpType;
    }

}
