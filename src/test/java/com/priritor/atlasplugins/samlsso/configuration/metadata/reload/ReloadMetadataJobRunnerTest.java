/*
 * Tests the metadata reload job as the example host's scheduler runs it. Two SamlIdentityProvider
 * instances serve metadata: idpA for one configured IdP with a stale SSO URL, and idpB as the
 * common metadata source. The test stores this configuration as admin, then polls /config until
 * the job has added the IdP from the common metadata. It then checks that the first IdP was
 * updated from its own metadata.
 */
package com.priritor.atlasplugins.samlsso.configuration.metadata.reload;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import examplehost.ExampleHost;
import examplehost.idp.SamlIdentityProvider;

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
 * The metadata reload job as the example host's scheduler runs it, 15 to 25 seconds after its interval changed:
 * an IdP's own metadata and the common metadata of several IdPs, both from the SAML IdP replacement.
 */
class ReloadMetadataJobRunnerTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The fields are assigned inside the test, not in a before-each method, because the IdPs must
     * be running before the host starts.
     */
    private ExampleHost host;
    private SamlIdentityProvider idpA;
    private SamlIdentityProvider idpB;

    @AfterEach
    void stop() throws Exception {
        // The host is stopped first, so no reload runs against IdPs that have already stopped.
        host.stop();
        idpA.stop();
        idpB.stop();
    }

    private HttpResponse<String> call(String method, String body) throws Exception {
        // Every call goes to /config as admin; a null body sends none.
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/rest/samlsso-admin/1.0/config"))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void reloadsTheMetadataOfAnIdpAndAddsTheIdpsOfTheCommonMetadata() throws Exception {
        // Both IdPs start before the host, so their metadata URLs can be fetched once the job
        // runs.
        idpA = new SamlIdentityProvider("https://idp-a.example.test");
        idpA.start();
        idpB = new SamlIdentityProvider("https://idp-b.example.test");
        idpB.start();
        host = new ExampleHost("fecru");
        host.start(0);
        ObjectNode config = (ObjectNode) MAPPER.readTree(call("GET", null).body());
        // Setting an interval and turning on common metadata reload are the changes that lead the
        // scheduler to run the job.
        config.put("reloadMetadataIntervalInMinutes", 5).put("commonMetadataAutoReload", true)
                .put("commonMetadataUrl", idpB.getBaseUrl() + "/metadata");
        // The postBindingURL is deliberately stale, so a successful reload shows up as a changed
        // value.
        config.putArray("idpConfigurations").addObject().put("protocolType", "SAML").put("id", 1).put("weight", 10)
                .put("name", "IdP A").put("idpId", idpA.getEntityId()).put("postBindingURL", "https://stale.example.test/sso")
                .put("relayStateParameterName", "RelayState").put("metadataurl", idpA.getBaseUrl() + "/metadata")
                .put("autoReloadMetadata", true);
        assertEquals(204, call("PUT", config.toString()).statusCode());

        JsonNode idps = null;
        // Poll once a second, up to 40 times, until a second IdP appears; this allows for the 15
        // to 25 second delay before the job runs, and a timeout leaves fewer IdPs and fails the
        // next assertion.
        for (int i = 0; i < 40 && (idps == null || idps.size() < 2); i++) {
            Thread.sleep(1000);
            idps = MAPPER.readTree(call("GET", null).body()).get("idpConfigurations");
        }
        assertEquals(2, idps.size());
        // The stale URL is expected to be replaced by idpA's SSO URL, with status UPDATED, while
        // the configured name "IdP A" stays.
        assertEquals(idpA.getSsoUrl(), idps.get(0).get("postBindingURL").asText());
        assertEquals("UPDATED", idps.get(0).get("metadataReloadStatus").asText());
        assertEquals("IdP A", idps.get(0).get("name").asText());
        // The IdP added from the common metadata takes idpB's entity ID and the name from that
        // metadata.
        assertEquals(idpB.getEntityId(), idps.get(1).get("idpId").asText());
        assertEquals("Example IdP", idps.get(1).get("name").asText());
    }
}
