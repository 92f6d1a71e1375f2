/*
 * Tests the OneLogin connector against a local replacement server for its api/1 and api/2
 * endpoints. The connector is configured to take a user's roles as groups and not their memberOf
 * values. Each test creates a connector through the shared fixture with a chosen minimum remaining
 * rate limit. The first test checks a sync that pages with after_cursor. The second checks that a
 * sync refuses to start when the server reports less remaining quota than that minimum.
 */
package de.priritor.usersync.builtin.onelogin;

import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.builtin.ConnectorSyncFixture;
import examplehost.directory.OneLoginDirectoryServer;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The OneLogin connector against the api/1 and api/2 replacement; a user's roles are its groups.
 */
class OneLoginConnectorTest {
    private static ConnectorSyncFixture fixture;
    private static OneLoginDirectoryServer server;

    @BeforeAll
    static void start() throws Exception {
        fixture = ConnectorSyncFixture.start();
        server = new OneLoginDirectoryServer(ConnectorSyncFixture.data());
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        fixture.stop();
    }

    /**
     * minRemainingRateLimit is the threshold the sync compares with the server's reported
     * remaining quota; a minimum of 0 is not expected to block anything.
     */
    private static String connector(int minRemainingRateLimit) throws Exception {
        return fixture.connector(OneLoginConnector.class.getName(), Map.of("baseUrl", server.getBaseUrl(), "clientId", "sync", "clientSecret", "secret",
                "useMemberOfAsGroup", false, "useRolesAsGroup", true, "minRemainingRateLimit", minRemainingRateLimit));
    }

    @Test
    void aSyncPullsTheUsersGroupsAndMembershipsPageByPage() throws Exception {
        fixture.assertSynced(fixture.sync(connector(0)));
        assertTrue(ConnectorSyncFixture.requested(server.getRequestLog(), "GET /api/1/users", "after_cursor=c2"));
    }

    @Test
    void aSyncDoesNotStartWhenLessThanTheMinimumRateLimitRemains() throws Exception {
        String uid = connector(100);
        // The server now reports 50 remaining, which is below the connector's minimum of 100, so
        // the sync must fail before fetching any groups.
        server.setRateLimit(50, 60);
        // The request log is shared by all tests, so only entries after this index are checked for
        // group requests.
        int before = server.getRequestLog().size();
        try {
            SyncStatus status = fixture.sync(uid);
            assertEquals(SyncStatus.Result.FAILED, status.getSyncStatusResult());
            assertTrue(String.valueOf(status.getMessages()).contains("is below the configured minimum remaining rate limit 100"), String.valueOf(status.getMessages()));
            assertFalse(ConnectorSyncFixture.requested(server.getRequestLog().subList(before, server.getRequestLog().size()), "GET /api/1/groups"));
        } finally {
            // Restores a generous limit for the other tests, even if an assertion fails.
            server.setRateLimit(5000, 3600);
        }
    }
}
