/*
 * Tests the SSO admin page servlet and the reconfigure REST for uiPath "admin" on a freshly
 * started JIRA example host, with bob as a logged-in non-administrator. call never follows
 * redirects, so an anonymous request's Location header can be checked directly. The tests read,
 * validate and write the configuration through the reconfigure endpoints, and create a certificate
 * and key pair, then check them.
 */
package com.priritor.atlasplugins.samlsso.configuration.frontend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import examplehost.ExampleHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The admin page (/plugins/servlet/samlsso/admin) and the reconfigure REST, served with
 * SamlSsoConfigurationService (uiPath "admin"), through the running example host.
 */
class SamlSsoConfigurationServiceTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The reconfigure endpoints take the uiPath as their last path segment, "admin" here.
     */
    private static final String RECONFIGURE = "/rest/samlsso-admin/1.0/reconfigure";

    private ExampleHost host;

    @BeforeEach
    void start() throws Exception {
        host = new ExampleHost("jira");
        host.start(0);
        host.getUserStore().addUser(host.getUserStore().getDirectories().get(0).id, "bob", "Bob", "bob@example.com", "pw");
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    private HttpResponse<String> call(String method, String path, String user, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + ("admin".equals(user) ? "admin" : "pw")).getBytes(StandardCharsets.UTF_8)));
        }
        // Redirects are not followed, so the redirect for an anonymous request can be inspected
        // instead of the login page it leads to.
        return HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void adminPageForAdministratorAnonymousAndPlainUser() throws Exception {
        HttpResponse<String> page = call("GET", "/plugins/servlet/samlsso/admin", "admin", null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("reconfigure-root"));
        // The first script tag's src is taken as the frontend bundle; fetched anonymously, it is
        // expected to mention the same root element as the page.
        Matcher frontend = Pattern.compile("<script src=\"([^\"]+)\"").matcher(page.body());
        assertTrue(frontend.find(), page.body());
        assertTrue(call("GET", frontend.group(1), null, null).body().contains("reconfigure-root"));
        // An anonymous request is redirected to a login URL rather than refused outright.
        assertTrue(call("GET", "/plugins/servlet/samlsso/admin", null, null).headers().firstValue("Location").orElse("").contains("/login"));
        assertEquals(403, call("GET", "/plugins/servlet/samlsso/admin", "bob", null).statusCode());
    }

    @Test
    void readsValidatesAndWritesTheConfiguration() throws Exception {
        ObjectNode config = (ObjectNode) MAPPER.readTree(call("GET", RECONFIGURE + "/config/admin", "admin", null).body());
        assertEquals(403, call("GET", RECONFIGURE + "/config/admin", "bob", null).statusCode());

        // deepCopy keeps the broken value out of config, which is stored further down.
        ObjectNode broken = config.deepCopy().put("clockSkew", -5);
        HttpResponse<String> validation = call("POST", RECONFIGURE + "/validate/admin", "admin", broken.toString());
        // Only the validation message is checked here, not the status code of the validate call.
        assertTrue(validation.body().contains("Clock skew must be > 0"), validation.body());

        config.put("clockSkew", 90);
        // Unlike /config, which answers 204, the reconfigure PUT answers 200.
        assertEquals(200, call("PUT", RECONFIGURE + "/config/admin", "admin", config.toString()).statusCode());
        assertEquals(90, MAPPER.readTree(call("GET", RECONFIGURE + "/config/admin", "admin", null).body()).get("clockSkew").asInt());
    }

    @Test
    void createsACertificateAndChecksIt() throws Exception {
        // The pair returned by createcertandkey is sent back unchanged, so the check must report a
        // valid certificate that also has a private key.
        JsonNode pair = MAPPER.readTree(call("GET", "/rest/samlsso-admin/1.0/certificate/createcertandkey/admin", "admin", null).body());
        JsonNode check = MAPPER.readTree(call("PUT", "/rest/samlsso-admin/1.0/certificate/checkcertificate/admin", "admin", pair.toString()).body());
        assertTrue(check.get("valid").asBoolean());
        assertTrue(check.get("hasPrivateKey").asBoolean());
        assertEquals(403, call("GET", "/rest/samlsso-admin/1.0/certificate/createcertandkey/admin", "bob", null).statusCode());
    }
}
