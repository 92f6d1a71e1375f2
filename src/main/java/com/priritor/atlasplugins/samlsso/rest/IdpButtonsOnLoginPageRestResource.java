/*
 * Serves an anonymous GET endpoint that lists, as JSON, one login-page button for each running IdP
 * configuration flagged for display. Each button pairs a label with the IdP id; an empty list
 * yields 404 instead of an empty array, and responses carry the no-cache header from Utils.
 */
package com.priritor.atlasplugins.samlsso.rest;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;

import de.priritor.commons.util.StringUtil;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/idpSelectionButtons")
@AnonymousAllowed
public class IdpButtonsOnLoginPageRestResource {

    private final SamlSsoService samlSsoService;

    @Autowired
    public IdpButtonsOnLoginPageRestResource(SamlSsoService samlSsoService) {
        this.samlSsoService = samlSsoService;
    }

    /**
     * Will get us the data for the IdP selection buttons
     * @param request The current request
     * @return List of labels as Json for the labels of the IdP buttons
     * @throws JsonProcessingException Thrown if the list cannot be processed
     */
    @GET
    @Produces("application/json")
    public Response get(@Context HttpServletRequest request) throws JsonProcessingException {
        // Keeps the order in which getRunningIdPConfigurations returns the IdPs; IdPs whose
        // shouldDisplayIdpButtonOnLoginPage is false produce no button.
        List<IdpButton> labels =
                samlSsoService.getRunningConfiguration().getRunningIdPConfigurations().stream()
                        .filter(CommonRunningIdpConfiguration::shouldDisplayIdpButtonOnLoginPage)
                        .map(
                                idp -> {
                                    // The button text wins when set; null or "" falls back to the
                                    // IdP name, e.g. text "" with name "Corp" gives label "Corp".
                                    if (!StringUtil.isNullOrEmpty(idp.getIdpButtonText())) {
                                        return new IdpButton(idp.getIdpButtonText(), idp.getId());
                                    } else {
                                        return new IdpButton(idp.getName(), idp.getId());
                                    }
                                })
                        .collect(Collectors.toList());

        // if there is no label (= button) to display...
        if (labels.isEmpty()) {
            // Callers can treat 404 as "show no IdP buttons"; no body is sent.
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // ...return the list of labels
        return Response.ok(Utils.asJson(labels)).cacheControl(Utils.ccNoCache).build();
    }

    /**
     * Value object handed to Utils.asJson; the JsonProperty names match the getters, so each entry
     * carries the keys label and idpId.
     */
    private static class IdpButton {
        private final String label;

        /**
         * Holds the IdP id as returned by the configuration's getId, so a button can be traced
         * back to its IdP.
         */
        private final Integer idpId;

        @JsonCreator
        IdpButton(
                @JsonProperty("label") String label,
                @JsonProperty("idpId") Integer idpId) {
            this.label = label;
            this.idpId = idpId;
        }

        public String getLabel() {
            return label;
        }

        public Integer getIdpId()  {
            return idpId;
        }
    }
}
