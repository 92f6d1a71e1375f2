/*
 * Starts one example host for all tests and adds a second account that is not an administrator.
 * The tests post transformation configs to the run-transformation REST endpoint together with
 * fixed test data. TEST_DATA puts mail and groups under "user" and makes "user" the default
 * top-level key, with expressions on, so a source key such as "mail" resolves below it. One test
 * checks regex and Groovy results for the administrator; the other expects 403 for the plain user.
 */
package de.priritor.retransform.frontend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import examplehost.ExampleHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RetransformRestResourceTest {

    /**
     * These JSON members are spliced into the request body after the config, so they carry no
     * outer braces and begin with a comma-free member.
     */
    private static final String TEST_DATA = "\"testData\": {\"user\": {\"mail\": [\"ann@example.com\", \"bob@other.org\"], \"groups\": [\"dev\", \"ops\"]}},"
            + " \"defaultTopLevelKey\": \"user\", \"handleValuesAsExpressions\": true";

    private static ExampleHost host;

    @BeforeAll
    static void start() throws Exception {
        host = new ExampleHost("confluence");
        // Port 0 lets the host choose a free port; getBaseUrl then yields the address every
        // request uses.
        host.start(0);
        // The account is added to the first directory with its name as password, matching the
        // user:user credentials that run() sends.
        host.getUserStore().addUser(host.getUserStore().getDirectories().get(0).id, "user", "User", "user@example.com", "user");
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /**
     * Sends Basic auth with the password equal to the user name, and wraps the config and
     * TEST_DATA into one JSON object.
     */
    private static HttpResponse<String> run(String user, String config) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/rest/samlsso-admin/1.0/retransform/runtransformation"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"transformationConfig\": " + config + ", " + TEST_DATA + "}"))
                .build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void anAdministratorRunsATransformationOverTestData() throws Exception {
        HttpResponse<String> regex = run("admin", "{\"source\": {\"type\": \"SINGLE\", \"key\": \"mail\"},"
                + " \"target\": {\"type\": \"SYSTEM\", \"name\": \"ATTR_NAME\"},"
                + " \"transformations\": {\"regexAndReplacement\": {\"enabled\": true, \"dropOption\": \"NONE\","
                + " \"items\": [{\"regex\": \"(.*)@example\\\\.com\", \"replacement\": \"$1\"}]}}}");
        assertEquals(200, regex.statusCode(), regex.body());
        JsonNode result = new ObjectMapper().readTree(regex.body());
        assertEquals(true, result.get("success").asBoolean(), regex.body());
        assertEquals("[\"ann\",\"bob@other.org\"]", result.get("transformationResult").get("values").toString());

        // The Groovy code sees the "groups" list by name under the default key and upper-cases
        // each entry.
        HttpResponse<String> groovy = run("admin", "{\"source\": {\"type\": \"GROOVY\", \"groovyCode\": \"groups.collect { it.toUpperCase() }\"},"
                + " \"target\": {\"type\": \"SYSTEM\", \"name\": \"ATTR_GROUPS\"}}");
        assertEquals("[\"DEV\",\"OPS\"]", new ObjectMapper().readTree(groovy.body()).get("transformationResult").get("values").toString(), groovy.body());
    }

    @Test
    void aUserWhoIsNoAdministratorIsRefused() throws Exception {
        // The config is incomplete, and the test still expects the refusal status rather than a
        // validation error.
        assertEquals(403, run("user", "{\"source\": {\"type\": \"SINGLE\", \"key\": \"mail\"}}").statusCode());
    }
}
