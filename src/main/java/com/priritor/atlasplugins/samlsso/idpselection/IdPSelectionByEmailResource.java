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

/**
 * This resource provides a REST interface to get the RunningIdPConfiguration configuration for a provided Email-Address
 *
 * The REST endpoint is available via /idpByEmail/$emailaddress
 *
 */
@Component
@AnonymousAllowed
@Path("/idpByEmail")
public class IdPSelectionByEmailResource {
	private final IdpByEmailDomainSelector idpByEmailDomainSelector;

	@Autowired
	public IdPSelectionByEmailResource(IdpByEmailDomainSelector idpByEmailDomainSelector) {
		this.idpByEmailDomainSelector = idpByEmailDomainSelector;
	}


	/**
	 * REST endpoint to get an IdP for an e-mail address
	 * @param emailaddress the e-mail address
	 * @return an IdpResult with the idpId as parameter
	 * @throws JsonProcessingException when something bad happened during processing
	 */
	@GET
	@Path("/{emailaddress}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getIdP(@PathParam("emailaddress") String emailaddress) throws JsonProcessingException {
		if (emailaddress != null && !emailaddress.trim().isEmpty()) {
			// email is not empty
			// only get the mail domain and pass it to the idpByEmailDomainSelector

			String emailDomain = emailaddress.replaceFirst(".*@", "");
			// The selector's result is returned as-is, so 0 here also means no configured domain
			// matched.
			return Response.ok().entity(Utils.asJson(new IdpResult(idpByEmailDomainSelector.selectIdpByEmailDomain(emailDomain)))).build();

		}
		// Null or blank input answers with idpId 0, the same value the selector returns when
		// nothing matches.
		return Response.ok().entity(Utils.asJson(new IdpResult(0))).build();
	}

	/**
	 * Serialized to JSON as {"idpId": n} through the getter.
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
