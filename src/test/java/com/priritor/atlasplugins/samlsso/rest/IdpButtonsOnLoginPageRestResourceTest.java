/*
 * Tests the anonymous /idpSelectionButtons call, which lists the IdPs chosen for the host login
 * page. The test stores three SAML IdPs through the admin /config call, reloads
 * RunningConfiguration from that stored configuration, and then reads the buttons without logging
 * in. The host is created inside the test itself, so stop() relies on it having been assigned.
 */
package com.priritor.atlasplugins.samlsso.rest;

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
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The IdP buttons of the host login page (/idpSelectionButtons, anonymous) on the running example host.
 */
class IdpButtonsOnLoginPageRestResourceTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ExampleHost host;

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    /**
     * With admin false no Authorization header is sent, so the call is anonymous; a null body
     * sends a request without a body.
     */
    private HttpResponse<String> call(String method, String path, boolean admin, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/rest/samlsso-admin/1.0" + path))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (admin) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static ObjectNode idp(int id, boolean button) {
        return MAPPER.createObjectNode().put("protocolType", "SAML").put("id", id).put("weight", id * 10).put("name", "IdP " + id)
                .put("idpId", "https://idp" + id + ".example.test").put("postBindingURL", "https://idp" + id + ".example.test/sso")
                .put("relayStateParameterName", "RelayState").put("displayIdpButtonOnLoginPage", button);
    }

    @Test
    void listsTheIdpsMarkedForTheLoginPageWithTheirButtonText() throws Exception {
        host = new ExampleHost("confluence");
        host.start(0);
        // Before any IdP is configured, the anonymous call answers 404.
        assertEquals(404, call("GET", "/idpSelectionButtons", false, null).statusCode());

        // The current configuration is read and edited rather than built from scratch, so its
        // other settings go back unchanged with the PUT.
        ObjectNode config = (ObjectNode) MAPPER.readTree(call("GET", "/config", true, null).body());
        // putArray replaces any existing IdP list: IdP 1 and 2 are shown on the login page, IdP 2
        // with its own button text, and IdP 3 is hidden.
        config.putArray("idpConfigurations").add(idp(1, true)).add(idp(2, true).put("idpButtonText", "Company login")).add(idp(3, false));
        assertEquals(204, call("PUT", "/config", true, config.toString()).statusCode());
        // the running IdPs are read from the stored configuration, as the SSO service does after each update
        host.getContext().getBean(RunningConfiguration.class).load();
        // IdP 1 is labelled with its name, IdP 2 with its button text, and IdP 3 is left out;
        // idpId carries the numeric id, not the entity URL.
        assertEquals("[{\"label\":\"IdP 1\",\"idpId\":1},{\"label\":\"Company login\",\"idpId\":2}]",
                MAPPER.readTree(call("GET", "/idpSelectionButtons", false, null).body()).toString());
    }
}
