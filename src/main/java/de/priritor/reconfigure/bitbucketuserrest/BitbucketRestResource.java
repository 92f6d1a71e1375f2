/*
 * Serves a read-only JSON endpoint that looks up a user by numeric id for a uiPath. Each request
 * first passes the service's READ privilege predicate and then the WebSudo check, and only then is
 * the key parsed and passed to UserRest. Every response, including errors and unknown users,
 * carries the no-cache header.
 */
package de.priritor.reconfigure.bitbucketuserrest;

import com.atlassian.sal.api.user.UserProfile;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.WebSudoRequiredException;
import de.priritor.reconfigure.api.Configuration;
import de.priritor.reconfigure.api.ConfigurationService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/applicationadapter")
public class BitbucketRestResource<C extends Configuration> {
    private static final Logger logger = LoggerFactory.getLogger(BitbucketRestResource.class);

    private static final String CC_NO_CACHE_VALUE = "no-cache, no-store, must-revalidate";
    /**
     * Built once from the header value and reused on every response.
     */
    private static final CacheControl CC_NO_CACHE = CacheControl.valueOf(CC_NO_CACHE_VALUE);

    private final PrivilegeChecker privilegeChecker;
    private final ConfigurationService<C> configurationService;
    private final UserRest userRest;

    @Autowired
    public BitbucketRestResource(
            final ConfigurationService<C> configurationService,
            final PrivilegeChecker privilegeChecker,
            final UserRest userRest) {
        super();
        this.privilegeChecker = privilegeChecker;
        this.configurationService = configurationService;
        this.userRest = userRest;
    }

    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/userattributes/{uiPath}")
    public Response getUserAttribute(
            @QueryParam("key") final String key,
            @Context final HttpServletRequest request,
            @PathParam("uiPath") final String uiPath
    ) throws WebSudoRequiredException, InsufficientUserPrivilegeException {
        // Evaluates the service's READ predicate for this uiPath and yields the user profile; the
        // WebSudo decision below needs that profile, so this call must come first.
        final UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.READ, uiPath));
        // The interface's default isWebSudoRequired returns false, so WebSudo is only demanded
        // when the service overrides it.
        privilegeChecker.requireWebSudo(
                configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath),
                request, null);

        // The key must be a decimal integer user id; any other value gives 400 before the user lookup.
        final int id;
        try {
            // For example, "42" gives id 42, while "abc", an empty or missing key, or "3000000000"
            // (beyond int range) throws NumberFormatException.
            id = Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return Response.status(Response.Status.BAD_REQUEST).cacheControl(CC_NO_CACHE).build();
        }

        final BitbucketRestResult restResult = userRest.getUserById(id, true);
        // A null result means UserRest found no user with this id; that case still answers 200
        // with an "Unknown User" placeholder instead of an error status.
        if (restResult != null) {
            logger.debug("User found: {}, {}, {}", restResult.displayName, restResult.name, restResult.emailAddress);
            return Response.ok(restResult).cacheControl(CC_NO_CACHE).build();
        } else {
            logger.info("User not found: {}", id);
            return Response
                    .ok(new BitbucketRestResult(id, key, "Unknown User", null)) // userKey is returned as given
                    .cacheControl(CC_NO_CACHE).build();
        }
    }

}
