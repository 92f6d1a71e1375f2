/*
 * Exposes an admin-only POST endpoint that takes a JSON body naming an OIDC well-known URL,
 * fetches that URL and returns the fetched JSON to the frontend so it can fill the configuration
 * form. A request passes a system-admin check, then body parsing, then the fetch. Each failed step
 * ends in a 400 with an error message, and every built response is marked as not cacheable.
 */
package com.priritor.atlasplugins.samlsso.oidc;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.servlet.ErrorResponse;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.HTTPWrapper;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.Elvis;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The backend for the frontend to read metadata and fill the input fields
 * in the config.
 */
@Path("/readOidcMetadata")
@Component
public class ReadOidcMetadataRestResource {

    private final PrivilegeChecker privilegeChecker;
    private final HTTPWrapper httpWrapper;

    @Autowired
    public ReadOidcMetadataRestResource(SAMLWrapper samlWrapper,
                                        PrivilegeChecker privilegeChecker) {
        // The HTTP client is built here rather than injected, and this one instance serves every
        // request to the endpoint.
        this.httpWrapper = new HTTPWrapper();
        this.privilegeChecker = privilegeChecker;
    }

    /**
     * Fetches metadata from a URL
     *
     * @param fetchingInfoString Body from the frontend
     * @param request            {@link HttpServletRequest}
     * @return Fetched metadata.
     * @throws InsufficientUserPrivilegeException If the user is not a system administrator.
     * @throws IOException                        For reading the json.
     */
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @ReadOnlyAccessAllowed
    public Response readMetadataFromURL(String fetchingInfoString,
                                        @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, IOException {
        // The privilege check runs before the body is parsed, so a non-admin caller gets the
        // exception instead of a parse error or an outbound request.
        privilegeChecker.checkSysAdmin(request);
        // The anonymous subclass keeps the generic type at runtime so Jackson maps the body to
        // String keys and values; a nested object or array as a value makes readValue throw
        // IOException.
        TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {
        };
        // Parse Body as Json
        Map<String, String> postBody = new ObjectMapper().readValue(fetchingInfoString, typeRef);
        // Jackson returns null when the body is the JSON literal null.
        if (postBody == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Utils.asJson(new ErrorResponse("No body in request to backend"))).cacheControl(Utils.ccNoCache).build();
        }
        // The key lookup is case-sensitive, so a body that only carries wellknownUrl is rejected
        // here.
        if (!postBody.containsKey("wellKnownUrl")) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Utils.asJson(new ErrorResponse("No wellknownUrl in request to backend"))).cacheControl(Utils.ccNoCache).build();
        }
        String wellKnownUrl = postBody.get("wellKnownUrl");
        ResponseWrapper result = httpWrapper.get(wellKnownUrl);
        // Any outcome that isSuccess reports as failed becomes a 400 here; the remote status is
        // not passed through.
        if (!result.isSuccess()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Utils.asJson(new ErrorResponse("Could not fetch metadata from url"))).cacheControl(Utils.ccNoCache).build();
        }
        // When getParsedJson yields null, an empty StructuredData is serialized instead, so the
        // frontend gets a 200 with an empty result rather than an error.
        return Response.ok().entity(Utils.asJson(Elvis.ifNull(result.getParsedJson(), StructuredData.create()))).cacheControl(Utils.ccNoCache).build();
    }
}
