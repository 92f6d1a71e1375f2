/*
 * Tests the step-up authentication calls under /additionalauth on a Jira example host, always as
 * admin. One test creates a tracker directly through the repository bean, asks for its status, and
 * confirms it with a token from AdditionalAuthenticationService; the token may be used only once.
 * The other test shows that without a SAML session no step-up is offered and that a body that is
 * not JSON is rejected.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Step-up authentication for other add-ons (/additionalauth) on the running example host.
 */
class AdditionalAuthenticationRestResourceTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ExampleHost host;

    @BeforeEach
    void start() throws Exception {
        host = new ExampleHost("jira");
        host.start(0);
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    /**
     * Each path is appended to /additionalauth, and every call logs in as admin:admin.
     */
    private HttpResponse<String> call(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/rest/samlsso-admin/1.0/additionalauth" + path))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void reportsTheStatusOfAStepUpAndTakesItsAcknowledgementOnce() throws Exception {
        // The tracker id also serves as the step-up status id that the REST calls look up.
        String id = host.getContext().getBean(AuthenticationTrackerRepository.class).create().getTrackerId();
        // A new tracker reports neither done nor confirmed.
        JsonNode status = MAPPER.readTree(call("GET", "/status/" + id, null).body());
        assertEquals(id, status.get("id").asText());
        assertFalse(status.get("done").asBoolean());
        assertFalse(status.get("confirmed").asBoolean());

        // the login handler asks for the token once the user authenticated again
        String token = host.getContext().getBean(AdditionalAuthenticationService.class).createConfirmToken(id);
        // The first acknowledgement with the token succeeds; the second with the same token gives
        // 404 because the token has been used up.
        assertEquals(200, call("PUT", "/ack/" + token, null).statusCode());
        assertEquals(404, call("PUT", "/ack/" + token, null).statusCode());
        // After the acknowledgement the same status id reads as confirmed.
        assertTrue(MAPPER.readTree(call("GET", "/status/" + id, null).body()).get("confirmed").asBoolean());
        assertEquals(404, call("GET", "/status/NOSUCHTRACKER", null).statusCode());
    }

    @Test
    void withoutASamlSessionNoStepUpIsOffered() throws Exception {
        // Admin's REST login has no SAML session, so the request is answered with enabled false
        // and a JSON null statusId instead of a tracker.
        JsonNode data = MAPPER.readTree(call("POST", "/new", "{\"confirmationMessage\":\"Approve the payment\"}").body());
        assertFalse(data.get("enabled").asBoolean());
        assertTrue(data.get("statusId").isNull());
        assertFalse(MAPPER.readTree(call("GET", "/enabled", null).body()).get("enabled").asBoolean());
        // A body that does not parse as JSON gives 400.
        assertEquals(400, call("POST", "/new", "not json").statusCode());
    }
}
