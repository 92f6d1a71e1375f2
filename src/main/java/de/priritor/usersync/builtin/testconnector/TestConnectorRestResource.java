/*
 * Exposes a POST endpoint at testdata that generates fake users from a posted test connector
 * configuration and returns them as JSON, without storing them or creating a connector. Only
 * system administrators may call it.
 */
package de.priritor.usersync.builtin.testconnector;

import de.priritor.atlasuser.impl.SimpleCancelHandle;
import de.priritor.commons.data.ListStructuredData;
import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;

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
@Path("/testdata")
public class TestConnectorRestResource {
    private final PrivilegeChecker privilegeChecker;

    @Autowired
    public TestConnectorRestResource(
            PrivilegeChecker privilegeChecker) {
        this.privilegeChecker = privilegeChecker;
    }

    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @Path("/")
    public Response createTestdata(String testConnectorConfigurationJson, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {

        // The privilege check runs first, so nothing is parsed or generated for a caller who fails
        // it.
        privilegeChecker.checkSysAdmin(request);

        // The interface is bound to TestConnectorConfigurationImpl through its @JsonDeserialize,
        // so omitted fields keep their defaults; posting {} yields count 10, groupCount 5 and
        // example.com.
        TestConnectorConfiguration testConnectorConfiguration = JSONUtil.fromJson(testConnectorConfigurationJson, TestConnectorConfiguration.class);

        ListStructuredData testdata = TestUserCreator.createFakeUsers(testConnectorConfiguration.getCount(), testConnectorConfiguration.getGroupCount(), testConnectorConfiguration.getEmailDomain(), new SimpleCancelHandle());

        return Response.ok().entity(JSONUtil.asJson(testdata)).build();
    }
}
