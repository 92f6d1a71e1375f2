/*
 * Tests the just-in-time connector, which creates a user from the attribute map given at login.
 * The connector is configured so that the user's name, email, full name and groups come from the
 * login keys uid, mail, cn and groups. Two paths are expected to fail at the licence check without
 * creating the user: the user sync service and the external sync service. A direct call to the
 * connector's syncSingleUser then creates the user in the host's first directory.
 */
package de.priritor.usersync.builtin.jit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.external.api.model.ExternalSyncSingleUserResult;
import de.priritor.usersync.external.api.service.ExternalUserSyncService;
import examplehost.ExampleHost;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Just-in-time: a user updated from the attributes given at login.
 */
class JitConnectorTest {
    private static ExampleHost host;

    @BeforeAll
    static void start() throws Exception {
        host = new ExampleHost("jira");
        host.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    @Test
    void theLoginAttributesCreateTheUserBehindTheLicenceCheck() throws Exception {
        ConnectorService connectorService = host.getContext().getBean(ConnectorService.class);
        String uid = connectorService.create("de.priritor.usersync.builtin.jit.JitConnector").getUniqueId();
        ObjectNode config = (ObjectNode) JSONUtil.asJsonNode(connectorService.getConnectorByUniqueId(uid).getConnector().getConfiguration());
        // Maps each target attribute name to the login key it reads from; targets not listed keep
        // their configured source.
        Map<String, String> sources = Map.of("ATTR_NAME", "uid", "ATTR_EMAIL", "mail", "ATTR_FULLNAME", "cn", "ATTR_GROUPS", "groups");
        for (JsonNode mapping : config.get("attributeTransformationConfigs")) {
            String source = sources.get(mapping.get("target").get("name").asText());
            if (source != null) {
                ((ObjectNode) mapping).set("source", JSONUtil.asJsonNode("{\"type\": \"SINGLE\", \"key\": \"" + source + "\"}"));
            }
        }
        // The host's first directory receives the user; the configuration has to be valid before
        // any sync is attempted.
        config.put("name", "Login").put("directoryId", host.getUserStore().getDirectories().get(0).id);
        assertTrue(connectorService.configure(uid, config.toString()).getValidationResult().isValid());
        // Each login value is a list; groups is empty, so the user should get no group memberships
        // from this login.
        MapStructuredData login = StructuredData.create(Map.of("uid", Collections.singletonList("jdoe"),
                "mail", Collections.singletonList("jdoe@example.com"), "cn", Collections.singletonList("Jane Doe"), "groups", Collections.emptyList()));

        // Null is passed for the third argument; this path is expected to stop at the licence
        // check with FAILED.
        SyncSingleUserResult fromTheStart = host.getContext().getBean(UserSyncService.class).syncSingleUser("jdoe", login, null, uid);
        assertEquals(SyncSingleUserResult.Status.FAILED, fromTheStart.getStatus());
        // The external service takes only the connector uid and the user name, and it fails at the
        // same check.
        assertEquals(ExternalSyncSingleUserResult.Status.FAILED,
                host.getContext().getBean(ExternalUserSyncService.class).syncSingleUser(uid, "jdoe").getStatus());
        // Neither failed call may leave the user behind in the store.
        assertTrue(host.getUserStore().findUser("jdoe").isEmpty());

        // Calling the connector directly skips the service and its licence check. FOUND is
        // expected, and the error message is printed if the status differs.
        SyncSingleUserResult behind = connectorService.getConnectorByUniqueId(uid).getConnector().syncSingleUser("jdoe", login, null, null);
        assertEquals(SyncSingleUserResult.Status.FOUND, behind.getStatus(), String.valueOf(behind.getErrorMessage()));
        // The display name comes from the login's cn value through the mapping above.
        assertEquals("Jane Doe", host.getUserStore().findUser("jdoe").get().displayName);
    }
}
