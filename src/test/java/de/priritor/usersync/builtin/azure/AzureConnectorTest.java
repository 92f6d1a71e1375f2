/*
 * Runs the Azure connector against a local server that imitates the graph API. The server is
 * seeded with the fixture's three users and two groups and pages results by two. Each test creates
 * its own connector, pointed at that server and differing only in the client secret, and syncs it
 * through the fixture. The tests cover a paged full sync, a rate-limited sync, and a refused
 * token.
 */
package de.priritor.usersync.builtin.azure;

import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.builtin.ConnectorSyncFixture;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import examplehost.directory.AzureDirectoryServer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Azure connector against the graph API replacement.
 */
class AzureConnectorTest {
    private static ConnectorSyncFixture fixture;
    private static AzureDirectoryServer server;

    @BeforeAll
    static void start() throws Exception {
        fixture = ConnectorSyncFixture.start();
        server = new AzureDirectoryServer(ConnectorSyncFixture.data());
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        fixture.stop();
    }

    /**
     * Both the token endpoint and the graph endpoint point at the local server. "secret" matches
     * the fixture's client secret, and any other value is refused.
     */
    private static String connector(String clientSecret) throws Exception {
        return fixture.connector(AzureConnector.class.getName(), Map.of("azureEndpoint", server.getBaseUrl(), "graphEndpoint", server.getBaseUrl(),
                "directoryTenantId", "contoso", "clientId", "sync", "clientSecret", clientSecret));
    }

    @Test
    void aSyncPullsTheUsersGroupsAndMembershipsPageByPage() throws Exception {
        fixture.assertSynced(fixture.sync(connector("secret")));
        // With pages of two and three users, a users request carrying skiptoken=2 shows that the
        // connector fetched a second page.
        assertTrue(ConnectorSyncFixture.requested(server.getRequestLog(), "/v1.0/users", "skiptoken=2"));
    }

    @Test
    void overTheRateLimitTheSyncWaitsForRetryAfterAndGoesOn() throws Exception {
        String uid = connector("secret");
        // The limit applies only inside the try, and the finally block resets it so the remaining
        // tests on the shared server run unthrottled.
        server.setRateLimit(3, 1);
        try {
            SyncStatus status = fixture.sync(uid);
            fixture.assertSynced(status);
            // The sync still ends in SUCCESS with the replacement data and logs that it reached
            // the limit, which shows it waited and went on.
            assertTrue(status.getMessages().stream().anyMatch(message -> message.startsWith("Rate limit threshold reached")), String.valueOf(status.getMessages()));
        } finally {
            server.setRateLimit(0, 60);
        }
    }

    @Test
    void aRefusedTokenRequestFailsTheSyncAndTheConnectionTest() throws Exception {
        // "wrong" differs from the server's client secret, so the token request is refused.
        String uid = connector("wrong");
        SyncStatus status = fixture.sync(uid);
        assertEquals(SyncStatus.Result.FAILED, status.getSyncStatusResult());
        assertTrue(String.valueOf(status.getMessages()).contains("The access token is invalid and could not be refreshed"), String.valueOf(status.getMessages()));
        // The connection test reports its first endpoint as failed with return code 401.
        List<ConnectionTestResultEntity.EndpointResult> test = fixture.connector(uid).doConnectionTest();
        assertFalse(test.get(0).isSuccess());
        assertEquals("401", test.get(0).getReturnCode());
    }
}
