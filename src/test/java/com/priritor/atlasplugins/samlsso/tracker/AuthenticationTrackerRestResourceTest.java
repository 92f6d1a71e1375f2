/*
 * Tests the tracker browser calls under /tracker on a Jira example host, both over REST and
 * through the AuthenticationTrackerRepository bean taken from the host's context. Trackers are
 * created over REST and then changed directly in the repository, so the list calls can be checked
 * for filtering, paging and ordering by creation or modification time. The short sleeps between
 * steps keep those times apart. Admin may use every call, while the plain user bob gets 403.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import examplehost.ExampleHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * The trackers browser (/tracker) of the running example host over the active-objects store.
 */
class AuthenticationTrackerRestResourceTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ExampleHost host;
    /**
     * Gives direct access to the same store the REST calls read, so tests can set a status, user
     * or protocol fields that cannot be set over REST.
     */
    private AuthenticationTrackerRepository repository;

    @BeforeEach
    void start() throws Exception {
        host = new ExampleHost("jira");
        host.start(0);
        host.getUserStore().addUser(host.getUserStore().getDirectories().get(0).id, "bob", "Bob", "bob@example.com", "pw");
        repository = host.getContext().getBean(AuthenticationTrackerRepository.class);
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    /**
     * Each call sends no body; "admin" logs in with password "admin" and any other user with "pw".
     */
    private HttpResponse<String> call(String method, String path, String user) throws Exception {
        String password = "admin".equals(user) ? "admin" : "pw";
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/rest/samlsso-admin/1.0/tracker" + path))
                .header("Accept", "application/json").header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * query is appended raw after "/list?", so repeated parameters such as statuses=A&statuses=B
     * arrive as multiple values.
     */
    private JsonNode list(String query) throws Exception {
        return MAPPER.readTree(call("GET", "/list?" + query, "admin").body());
    }

    /**
     * Creates a tracker over REST as admin and returns its id; the ordering checks depend on each
     * tracker having a later creation time than the one before.
     */
    private String create() throws Exception {
        Thread.sleep(5); // distinct creation times
        return MAPPER.readTree(call("POST", "", "admin").body()).get("trackerId").asText();
    }

    @Test
    void createsReadsListsAndDeletesTrackers() throws Exception {
        String id = create();
        create();
        // Tracker ids are 15 characters long.
        assertEquals(15, id.length());
        // Looking up the id in lower case still finds the tracker, which comes back with its id as
        // first returned.
        assertEquals(id, MAPPER.readTree(call("GET", "/" + id.toLowerCase(), "admin").body()).get("trackerId").asText());
        assertEquals(404, call("GET", "/NOSUCHTRACKER", "admin").statusCode());
        assertEquals(2, list("").get("total").asInt());

        assertEquals(403, call("GET", "/list", "bob").statusCode());
        assertEquals(403, call("POST", "", "bob").statusCode());
        assertEquals(403, call("DELETE", "", "bob").statusCode());
        // DELETE on the bare /tracker path removes every tracker, so the list total falls from 2
        // to 0.
        assertEquals(204, call("DELETE", "", "admin").statusCode());
        assertEquals(0, list("").get("total").asInt());
    }

    @Test
    void listFiltersPagesAndOrders() throws Exception {
        String first = create();
        String second = create();
        String third = create();
        // Only the second tracker gets a status, so the FAILED-or-ERROR filter below matches it
        // alone.
        repository.get(second, false).setStatus(SAMLAuthenticationTracker.Status.FAILED);
        // Keeps the first tracker's change later in time than the second's, which the
        // LAST_MODIFIED check at the end relies on.
        Thread.sleep(5);
        repository.get(first, false).setUserId("bob");

        JsonNode failed = list("statuses=FAILED&statuses=ERROR");
        assertEquals(1, failed.get("total").asInt());
        assertEquals(second, failed.get("content").get(0).get("trackerId").asText());
        // userIdOrTrackerId matches the user id "bob" set on the first tracker.
        assertEquals(first, list("userIdOrTrackerId=bob").get("content").get(0).get("trackerId").asText());
        // The same filter matches a tracker id given in lower case.
        assertEquals(third, list("userIdOrTrackerId=" + third.toLowerCase()).get("content").get(0).get("trackerId").asText());
        // No tracker has the SAML status ERROR, so the total is 0.
        assertEquals(0, list("samlStatuses=ERROR").get("total").asInt());

        // Pages are counted from 0: with limit 2, page 1 holds only the third of the three
        // trackers, while total still counts all 3.
        JsonNode secondPage = list("page=1&limit=2");
        assertEquals(3, secondPage.get("total").asInt());
        assertEquals(third, secondPage.get("content").get(0).get("trackerId").asText());
        // Descending order by creation puts the newest tracker, the third, first.
        assertEquals(third, list("descending=true").get("content").get(0).get("trackerId").asText());
        assertEquals(1, list("count=1").get("content").size());
        // the setters above changed the first and second tracker last
        assertEquals(first, list("orderBy=LAST_MODIFIED&descending=true").get("content").get(0).get("trackerId").asText());
    }

    @Test
    void theStoreKeepsWhatTheProtocolsAddAndTheLog() throws Exception {
        String id = create();
        // Setters on this repository object are what the REST read below reports back.
        AuthenticationTracker tracker = repository.get(id, false);
        tracker.setProtocolType(ProtocolType.OIDC);
        tracker.setClientId("client1");
        tracker.setNonce("n-1");
        tracker.setCodeVerifier("verifier");
        tracker.setIdToken("a.b.c");
        // The message is formatted like a log line: "Hello {}" with "bob" is stored as "Hello
        // bob".
        tracker.add(LoggerFactory.getLogger(getClass()), SAMLAuthenticationTracker.Level.INFO, "Hello {}", "bob");
        // An exception is stored as an exception entry that keeps its message.
        tracker.add(new IllegalStateException("boom"));

        JsonNode stored = MAPPER.readTree(call("GET", "/" + id, "admin").body());
        assertEquals("OIDC", stored.get("protocolType").asText());
        assertEquals("client1", stored.get("clientId").asText());
        assertEquals("n-1", stored.get("nonce").asText());
        assertEquals("verifier", stored.get("codeVerifier").asText());
        assertEquals("a.b.c", stored.get("idToken").asText());
        assertEquals("Hello bob", stored.get("messages").get(0).get("message").asText());
        assertEquals("boom", stored.get("exceptionInfos").get(0).get("message").asText());
        // A second lookup of the same id equals the tracker in hand, while a newly created tracker
        // does not.
        assertEquals(repository.get(id, false), tracker);
        assertNotEquals(repository.create(), tracker);
    }
}
