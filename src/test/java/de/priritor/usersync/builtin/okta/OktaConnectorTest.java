/*
 * Tests the directory connector against a local replacement API server, reached through the
 * usersync.okta.url system property. The property is set before the tests and cleared after them.
 * Each test creates a fresh connector through the shared fixture and either runs its connection
 * test or runs a sync. The sync results are checked against the fixture's expected data and the
 * server's request log.
 */
package de.priritor.usersync.builtin.okta;

import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.builtin.ConnectorSyncFixture;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import examplehost.directory.OktaDirectoryServer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Okta connector against the api/v1 replacement, which usersync.okta.url points it at.
 */
class OktaConnectorTest {
    private static ConnectorSyncFixture fixture;
    private static OktaDirectoryServer server;

    @BeforeAll
    static void start() throws Exception {
        fixture = ConnectorSyncFixture.start();
        server = new OktaDirectoryServer(ConnectorSyncFixture.data());
        server.start();
        // Connectors read this property; it must point at the running server before any connector
        // is created.
        System.setProperty("usersync.okta.url", server.getBaseUrl());
    }

    @AfterAll
    static void stop() throws Exception {
        System.clearProperty("usersync.okta.url");
        server.stop();
        fixture.stop();
    }

    private static String connector() throws Exception {
        return connector("token");
    }

    /**
     * pageSize 2 makes listings span several pages, which are followed through the link header;
     * the sync test checks for a request with after=.
     */
    private static String connector(String apiToken) throws Exception {
        return fixture.connector(OktaConnector.class.getName(), Map.of("oktaDomain", "acme.okta.example", "apiToken", apiToken, "pageSize", 2));
    }

    @Test
    void theConnectionTestReachesTheApiWithTheToken() throws Exception {
        assertTrue(fixture.connector(connector()).doConnectionTest().get(0).isSuccess());
        // A wrong token must fail on the first endpoint with return code 401.
        List<ConnectionTestResultEntity.EndpointResult> wrongToken = fixture.connector(connector("wrong")).doConnectionTest();
        assertFalse(wrongToken.get(0).isSuccess());
        assertEquals("401", wrongToken.get(0).getReturnCode());
        // Port 1 on the loopback address is expected to refuse the connection, so the test fails
        // on the network. The finally block restores the server URL, because the other tests share
        // the property and run in any order.
        System.setProperty("usersync.okta.url", "http://127.0.0.1:1");
        try {
            assertFalse(fixture.connector(connector()).doConnectionTest().get(0).isSuccess());
        } finally {
            System.setProperty("usersync.okta.url", server.getBaseUrl());
        }
    }

    @Test
    void aSyncPullsTheUsersGroupsAndMembershipsFollowingTheLinkHeader() throws Exception {
        fixture.assertSynced(fixture.sync(connector()));
        assertTrue(ConnectorSyncFixture.requested(server.getRequestLog(), "GET /api/v1/users", "after="));
    }

    @Test
    void nearTheRateLimitTheSyncWaitsForTheResetAndGoesOn() throws Exception {
        String uid = connector();
        // A tight limit on the server makes the sync reach the threshold and wait for the reset.
        // The finally block restores the looser limit that the other tests run with, even if an
        // assertion fails.
        server.setRateLimit(4, 1);
        try {
            SyncStatus status = fixture.sync(uid);
            fixture.assertSynced(status);
            // The sync must both complete and report that it waited; the messages are printed if
            // the assertion fails.
            assertTrue(status.getMessages().stream().anyMatch(message -> message.startsWith("Rate limit threshold reached")), String.valueOf(status.getMessages()));
        } finally {
            server.setRateLimit(600, 60);
        }
    }
}
