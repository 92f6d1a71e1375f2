/*
 * Tests IdP selection on a freshly started JIRA host whose stored configuration holds two IdPs: id
 * 1 with weight 20 and id 2 with weight 10. Two e-mail domain rules send example\.org to id 1 and
 * .*\.example\.com to id 2. The tests cover anonymous lookup by e-mail address, the
 * administrator-only rule tests for header and e-mail rules, and which IdP is the default. call
 * sends requests under the admin REST base path, with optional credentials.
 */
package com.priritor.atlasplugins.samlsso.idpselection;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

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

/**
 * IdP selection by e-mail domain (/idpByEmail, anonymous), the rule tests (/testidpselection) and the default IdP,
 * on the running example host.
 */
class IdpSelectionTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ExampleHost host;

    @BeforeEach
    void start() throws Exception {
        host = new ExampleHost("jira");
        host.start(0);
        host.getUserStore().addUser(host.getUserStore().getDirectories().get(0).id, "bob", "Bob", "bob@example.com", "pw");
        // The server's configuration is the base, so only the IdP list and the domain rules are
        // replaced.
        ObjectNode config = (ObjectNode) MAPPER.readTree(call("GET", "/config", "admin", null).body());
        config.putArray("idpConfigurations").add(idp(1, 20)).add(idp(2, 10));
        // The domains are regular expressions; the Java string "example\\.org" is the pattern
        // example\.org, with a literal dot.
        config.putArray("emailDomainsForIdpSelection")
                .add(MAPPER.createObjectNode().put("emailDomain", "example\\.org").put("idpId", 1))
                .add(MAPPER.createObjectNode().put("emailDomain", ".*\\.example\\.com").put("idpId", 2));
        assertEquals(204, call("PUT", "/config", "admin", config.toString()).statusCode());
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    private static ObjectNode idp(int id, int weight) {
        // The weights are passed in separately from the ids, so the lowest weight (10) can belong
        // to IdP 2 rather than IdP 1.
        return MAPPER.createObjectNode().put("protocolType", "SAML").put("id", id).put("weight", weight).put("name", "IdP " + id)
                .put("idpId", "https://idp" + id + ".example.test").put("postBindingURL", "https://idp" + id + ".example.test/sso")
                .put("relayStateParameterName", "RelayState");
    }

    private HttpResponse<String> call(String method, String path, String user, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/rest/samlsso-admin/1.0" + path))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (user != null) {
            String password = "admin".equals(user) ? "admin" : "pw";
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private int idpByEmail(String address) throws Exception {
        // No user is passed, so the lookup is anonymous; the response's idpId is read as an int.
        return MAPPER.readTree(call("GET", "/idpByEmail/" + address, null, null).body()).get("idpId").asInt();
    }

    private HttpResponse<String> test(String rule, String user, ObjectNode data) throws Exception {
        // The rule type is the last path segment, and the rule data goes in the PUT body.
        return call("PUT", "/testidpselection/" + rule, user, data.toString());
    }

    @Test
    void selectsTheIdpOfAnEmailDomainForAnyone() throws Exception {
        assertEquals(1, idpByEmail("bob@example.org"));
        // sales.example.com fits .*\.example\.com, so IdP 2 is expected.
        assertEquals(2, idpByEmail("bob@sales.example.com"));
        // A domain matched by no rule is expected to yield 0, not an error.
        assertEquals(0, idpByEmail("bob@example.net"));
    }

    @Test
    void testsHeaderAndEmailRulesForTheAdministratorSkippingBrokenPatterns() throws Exception {
        // The test header is X-Tenant: blue, and the lines spell the header name in other cases,
        // so names are expected to match regardless of case; blue fits bl.* but not gr.*, which
        // selects 2.
        ObjectNode header = MAPPER.createObjectNode().put("name", "X-Tenant").put("value", "blue");
        header.putArray("lines").add(MAPPER.createObjectNode().put("name", "x-tenant").put("value", "gr.*").put("idpId", 1))
                .add(MAPPER.createObjectNode().put("name", "X-TENANT").put("value", "bl.*").put("idpId", 2));
        assertEquals(2, MAPPER.readTree(test("header", "admin", header).body()).get("selectedIdp").asInt());

        ObjectNode email = MAPPER.createObjectNode().put("testValue", "example.org");
        // "[" is not a valid regex; the expected result 2 means that line is skipped and the next
        // one matches.
        email.putArray("lines").add(MAPPER.createObjectNode().put("emailDomain", "[").put("idpId", 1))
                .add(MAPPER.createObjectNode().put("emailDomain", "example\\..*").put("idpId", 2));
        assertEquals(2, MAPPER.readTree(test("email", "admin", email).body()).get("selectedIdp").asInt());
        // bob may not run rule tests.
        assertEquals(403, test("email", "bob", email).statusCode());
    }

    @Test
    void theDefaultIdpIsTheOneWithTheLowestWeight() {
        // the running IdPs are read from the stored configuration, as the SSO service does after each update
        host.getContext().getBean(RunningConfiguration.class).load();
        // IdP 2 has weight 10, against 20 for IdP 1, so it is expected as the default.
        assertEquals(2, host.getContext().getBean(DefaultIdpSelector.class).getDefaultIdPId());
    }
}
