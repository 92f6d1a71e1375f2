/*
 * Serves support information as JSON under /usersync/support, after the injected
 * PrivilegeChecker's checkSysAdmin has been called on the request. Without an id query parameter,
 * the generator's overall output is returned. With an id, the response holds that connector's
 * information, or is a 404 when the generator returns null for it. The sanitize flag is passed
 * through unchanged to the generator.
 */
package de.priritor.usersync.rest;

import de.priritor.usersync.api.ConnectorSupportInformation;
import de.priritor.usersync.api.SupportInformationGenerator;
import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("userSyncSupportRestResource")
@Path("/usersync/support")
public class SupportRestResource {
    private static CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");

    private final PrivilegeChecker privilegeChecker;
    private final SupportInformationGenerator supportInformationGenerator;

    @Autowired
    public SupportRestResource(PrivilegeChecker privilegeChecker, SupportInformationGenerator supportInformationGenerator) {
        this.privilegeChecker = privilegeChecker;
        this.supportInformationGenerator = supportInformationGenerator;
    }

    /**
     * sanitize defaults to true when the query parameter is absent, so a caller must send
     * sanitize=false explicitly to get unsanitized output.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response generateSupportInformation(@DefaultValue("true") @QueryParam("sanitize") boolean sanitize, @QueryParam("id") String id, @Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        if (id == null) {
            // The generator's result is passed through JSONUtil.asJson to become the response
            // entity, sent with the no-cache header.
            return Response.ok(JSONUtil.asJson(supportInformationGenerator.generate(sanitize)))
                    .cacheControl(ccNoCache)
                    .build();
        } else {
            ConnectorSupportInformation connectorSupportInformation = supportInformationGenerator.generate(id, sanitize);
            if (connectorSupportInformation == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            return Response.ok(JSONUtil.asJson(supportInformationGenerator.generate(id, sanitize)))
                    .cacheControl(ccNoCache)
                    .build();
        }
    }
}
