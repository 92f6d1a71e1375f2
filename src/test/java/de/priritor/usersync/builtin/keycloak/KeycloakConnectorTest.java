/*
 * Tests the Keycloak user-sync connector over HTTP against a local KeycloakDirectoryServer fed
 * with the fixture's data. The fixture and the server are started once for the whole class and
 * stopped after it, so the request log and the connectors created build up across tests. Each test
 * makes its own connector through connector() and asserts on sync results, lookups and the
 * requests the server logged; the last test checks the configuration class alone.
 */
package de.priritor.usersync.builtin.keycloak;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.builtin.ConnectorSyncFixture;
import examplehost.directory.KeycloakDirectoryServer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Keycloak connector against the admin API replacement.
 */
class KeycloakConnectorTest {
    /**
     * The exact request-log entry of one token fetch for realm acme, used to count token fetches.
     */
    private static final String TOKEN_REQUEST = "POST /realms/acme/protocol/openid-connect/token";
    private static ConnectorSyncFixture fixture;
    private static KeycloakDirectoryServer server;

    @BeforeAll
    static void start() throws Exception {
        fixture = ConnectorSyncFixture.start();
        server = new KeycloakDirectoryServer(ConnectorSyncFixture.data());
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        fixture.stop();
    }

    private static String connector() throws Exception {
        // A batch size of 2 makes the connector page through users two at a time, which the
        // request log then shows.
        return fixture.connector(KeycloakConnector.class.getName(), Map.of("baseUrl", server.getBaseUrl(), "realm", "acme",
                "clientId", "sync", "clientSecret", "secret", "batchSize", 2));
    }

    @Test
    void aSyncPullsTheUsersGroupsAndMembershipsPageByPage() throws Exception {
        fixture.assertSynced(fixture.sync(connector()));
        // Besides the synced data, the log must hold a second page request at first=2&max=2.
        assertTrue(ConnectorSyncFixture.requested(server.getRequestLog(), "GET /admin/realms/acme/users", "first=2&max=2"));
    }

    @Test
    void aTokenTheServerNoLongerTakesIsFetchedAnew() throws Exception {
        String uid = connector();
        fixture.sync(uid);
        // The count is taken before the tokens expire, because the log keeps every request of the
        // class.
        long tokenRequests = server.getRequestLog().stream().filter(TOKEN_REQUEST::equals).count();
        server.expireTokens();
        fixture.assertSynced(fixture.sync(uid));
        // After the server rejects the old token, exactly one new token is fetched for the whole
        // second sync, not one per request.
        assertEquals(tokenRequests + 1, server.getRequestLog().stream().filter(TOKEN_REQUEST::equals).count());
    }

    @Test
    void aSingleUserIsFoundByItsWholeUserNameOnly() throws Exception {
        String uid = connector();
        assertEquals(SyncSingleUserResult.Status.FOUND, fixture.connector(uid).syncSingleUser("carol@example.com", null, null, null).getStatus());
        assertEquals(SyncSingleUserResult.Status.NOT_FOUND, fixture.connector(uid).syncSingleUser("alice", null, null, null).getStatus());
    }

    @Test
    void aChangeToOneNewConfigurationsTransformationsLeavesTheDefaultsAlone() {
        List<AttributeTransformationConfig> changed = new KeycloakConnectorConfigurationImpl().getAttributeTransformationConfigs();
        int defaults = changed.size();
        // Clearing the list of one instance must not change what a new instance returns, so each
        // configuration must get its own list of defaults.
        changed.clear();
        assertEquals(defaults, new KeycloakConnectorConfigurationImpl().getAttributeTransformationConfigs().size());
    }
}
