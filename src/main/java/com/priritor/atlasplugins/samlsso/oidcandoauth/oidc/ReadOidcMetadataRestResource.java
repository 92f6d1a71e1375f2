/*
 * Serves a POST endpoint that lets a system administrator fetch an OpenID Connect discovery
 * document from a given URL and get it back as JSON. The request body is parsed as a JSON map and
 * checked for a wellKnownUrl entry. That URL is fetched through a shared HTTPWrapper, and the
 * result map is returned after wrapping userinfo_endpoint in a list. Each failure path answers 400
 * with an ErrorResponse, and every response carries the no-cache control.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth.oidc;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.servlet.ErrorResponse;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.HTTPWrapper;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.Elvis;
import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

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

@Path("/readOidcMetadata")
@Component
public class ReadOidcMetadataRestResource {
    
    private final PrivilegeChecker privilegeChecker;
    /**
     * A single HTTP client, created in the constructor and reused by every request this component
     * handles.
     */
    private final HTTPWrapper httpWrapper;

    @Autowired
    public ReadOidcMetadataRestResource(SAMLWrapper samlWrapper, PrivilegeChecker privilegeChecker) {
        this.httpWrapper = new HTTPWrapper();
        this.privilegeChecker = privilegeChecker;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ReadOnlyAccessAllowed
    public Response readMetadataFromURL(String fetchingInfoString, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, IOException {
        // Runs before the body is read, so a caller who is not a system administrator gets
        // InsufficientUserPrivilegeException instead of a response.
        privilegeChecker.checkSysAdmin(request);

        Map<String, String> postBody = JSONUtil.deserializeMap(fetchingInfoString);

        // An empty JSON object such as {} ends here with 400, before any fetch is made.
        if (postBody.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Utils.asJson(new ErrorResponse("No body in request to backend"))).cacheControl(Utils.ccNoCache).build();
        }
        
        if(!postBody.containsKey("wellKnownUrl")){
            return Response.status(Response.Status.BAD_REQUEST).entity(Utils.asJson(new ErrorResponse("No wellknownUrl in request to backend"))).cacheControl(Utils.ccNoCache).build();
        }
        String wellKnownUrl = postBody.get("wellKnownUrl");
        // Plain GET of the given URL with nothing appended, so the caller must send the full
        // well-known address.
        ResponseWrapper result = this.httpWrapper.get(wellKnownUrl);
        
        
        if(!result.isSuccess()){
            return Response.status(Response.Status.BAD_REQUEST).entity(Utils.asJson(new ErrorResponse("Could not fetch metadata from url"))).cacheControl(Utils.ccNoCache).build();
        }
        MapStructuredData res = result.getBodyAsStructuredData().asMap();
        
        //fix userinfo_endpoint
        StructuredData userInfo = res.get("userinfo_endpoint");
        res.put("userinfo_endpoint", Collections.singletonList(userInfo));
        
        return Response.ok().entity(Utils.asJson(Elvis.ifNull(res, StructuredData.create()))).cacheControl(Utils.ccNoCache).build();
    }
}
