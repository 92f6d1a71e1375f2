/*
 * Tests the directory connector against a local replacement server. The server's base URL goes
 * into a system property before any connector is created and is cleared after all tests.
 * consentedConnector creates a connector and checks that its connection test fails without
 * consent. It then fetches the consent URL with redirects followed, expecting to land on the
 * callback's success page. The tests then sync through the shared fixture and inspect the server's
 * request log.
 */
package de.priritor.usersync.builtin.gsuite;

import de.priritor.usersync.builtin.ConnectorSyncFixture;
import de.priritor.usersync.spi.OAuthAuthorizationCodeConnector;
import examplehost.directory.GSuiteDirectoryServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Google connector against the directory v1 replacement, which usersync.gsuite.url points it at; the
 * consent goes through the replacement's consent page and the add-on's OAuth callback.
 */
class GSuiteConnectorTest {
    /**
     * Log entry of a token fetch, counted to see how many tokens were requested.
     */
    private static final String TOKEN_REQUEST = "POST /oauth2/v4/token";
    private static ConnectorSyncFixture fixture;
    private static GSuiteDirectoryServer server;

    @BeforeAll
    static void start() throws Exception {
        fixture = ConnectorSyncFixture.start();
        server = new GSuiteDirectoryServer(ConnectorSyncFixture.data());
        server.start();
        // Set after the server has started so that its base URL is known; connectors created later
        // are expected to read it.
        System.setProperty(GSuiteConnector.PROPERTY_GOOGLE_URL, server.getBaseUrl());
    }

    @AfterAll
    static void stop() throws Exception {
        System.clearProperty(GSuiteConnector.PROPERTY_GOOGLE_URL);
        server.stop();
        fixture.stop();
    }

    /** A connector an administrator has consented for, as in the browser. */
    static String consentedConnector(ConnectorSyncFixture fixture) throws Exception {
        // batchSize 2 makes the user listing come back in pages, which the first test checks
        // through a request carrying pageToken=p2.
        String uid = fixture.connector(GSuiteConnector.class.getName(), Map.of("clientId", "sync", "clientSecret", "secret",
                "domain", "example.com", "batchSize", 2));
        // There is no token before consent, so the connection test must fail here.
        assertFalse(fixture.connector(uid).doConnectionTest().get(0).isSuccess());
        String consentUrl = ((OAuthAuthorizationCodeConnector) fixture.connector(uid)).getAuthorizationCodeUrl();
        // Following redirects takes the request from the consent page on to the OAuth callback,
        // acting like a browser, and returns the final page's body.
        HttpResponse<String> page = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                .send(HttpRequest.newBuilder(URI.create(consentUrl)).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(page.body().contains("Authorization successful"), page.body());
        return uid;
    }

    @Test
    void aConsentedConnectorPullsTheUsersGroupsAndMembershipsPageByPage() throws Exception {
        fixture.assertSynced(fixture.sync(consentedConnector(fixture)));
        assertTrue(ConnectorSyncFixture.requested(server.getRequestLog(), "GET /admin/directory/v1/users", "pageToken=p2"));
    }

    @Test
    void theConnectionTestFailsBeforeTheConsentAndSucceedsAfterIt() throws Exception {
        assertTrue(fixture.connector(consentedConnector(fixture)).doConnectionTest().get(0).isSuccess());
    }

    @Test
    void anExpiredAccessTokenIsRenewedWithTheRefreshToken() throws Exception {
        String uid = consentedConnector(fixture);
        // Counts the token requests made so far, including the one made during consent, before the
        // tokens are expired.
        long tokenRequests = server.getRequestLog().stream().filter(TOKEN_REQUEST::equals).count();
        server.expireTokens();
        fixture.assertSynced(fixture.sync(uid));
        // Exactly one more token request is allowed: the single refresh that this sync needs.
        assertEquals(tokenRequests + 1, server.getRequestLog().stream().filter(TOKEN_REQUEST::equals).count());
    }
}
