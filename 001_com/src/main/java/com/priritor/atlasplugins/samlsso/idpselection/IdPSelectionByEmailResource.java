/*
 * Serves an anonymous GET endpoint that maps an email address in the path to an identity provider
 * id and returns it as JSON. A blank address gets id 0 at once. Otherwise the domain part is
 * extracted with Utils, passed to IdpByEmailDomainSelector, and the resulting id is wrapped in
 * IdpResult and serialized by Utils.asJson.
 */
package com.priritor.atlasplugins.samlsso.idpselection;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.priritor.atlasplugins.samlsso.Utils;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AnonymousAllowed
@Path("/idpByEmail")
public class IdPSelectionByEmailResource {
    private final IdpByEmailDomainSelector idpByEmailDomainSelector;

    @Autowired
    public IdPSelectionByEmailResource(IdpByEmailDomainSelector idpByEmailDomainSelector) {
        this.idpByEmailDomainSelector = idpByEmailDomainSelector;
    }

    @GET
    @Path("/{emailaddress}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIdP(@PathParam("emailaddress") String emailaddress) throws JsonProcessingException {
        // A blank or whitespace-only address skips the selector and answers id 0, the same value
        // the selector gives when nothing matches.
        if (emailaddress == null || emailaddress.trim().isEmpty()) {
            return Response.ok().entity(Utils.asJson(new IdpResult(0))).build();
        }

        String emailDomain = Utils.getDomainPartFromEmailAddress(emailaddress);

        return Response.ok()
                .entity(Utils.asJson(new IdpResult(idpByEmailDomainSelector.selectIdpByEmailDomain(emailDomain)))).build();
    }

    /**
     * The body of every response from this endpoint, carrying just the selected id.
     */
    public static class IdpResult {
        private final int idpId;

        public IdpResult(int idpId) {
            this.idpId = idpId;
        }

        public int getIdpId() {
            return idpId;
        }
    }
}
