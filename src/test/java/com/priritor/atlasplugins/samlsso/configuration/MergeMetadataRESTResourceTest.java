/*
 * Runs two SAML IdP replacements, a loopback HTTP server that serves whatever string a test puts
 * into served[0] at /metadata, and the example host as Confluence with an extra user bob. Each
 * test sets served[0], posts that server's URL to /mergeMetadata as admin, and reads the stored
 * IdP configurations back through /config. Everything started before a test is stopped after it,
 * host first. The tests cover a first merge of two IdPs, a later merge that updates one IdP and
 * drops the other, and a URL that cannot be fetched.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import examplehost.ExampleHost;
import examplehost.idp.SamlIdentityProvider;

import java.net.InetAddress;
import java.net.InetSocketAddress;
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
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Merging the metadata of the SAML IdP replacement into the configuration through /mergeMetadata of the running
 * example host.
 */
class MergeMetadataRESTResourceTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ExampleHost host;
    private SamlIdentityProvider idpA;
    private SamlIdentityProvider idpB;
    private HttpServer metadataServer;
    /**
     * Read by the server's handler on every request, so a test can change what the next merge
     * fetches.
     */
    private final String[] served = new String[1];

    @BeforeEach
    void start() throws Exception {
        idpA = new SamlIdentityProvider("https://idp-a.example.test");
        idpA.start();
        idpB = new SamlIdentityProvider("https://idp-b.example.test");
        idpB.start();
        // Port 0 lets the system choose a free port; merge reads the actual port back from the
        // server's address.
        metadataServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        metadataServer.createContext("/metadata", exchange -> {
            byte[] body = served[0].getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        metadataServer.start();
        host = new ExampleHost("confluence");
        host.start(0);
        // Added to the first directory with password "pw", which is what call sends for any user
        // other than admin; the first test uses bob for its 403 check.
        host.getUserStore().addUser(host.getUserStore().getDirectories().get(0).id, "bob", "Bob", "bob@example.com", "pw");
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
        metadataServer.stop(0);
        idpA.stop();
        idpB.stop();
    }

    private HttpResponse<String> call(String method, String path, String user, String body) throws Exception {
        String password = "admin".equals(user) ? "admin" : "pw";
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/rest/samlsso-admin/1.0" + path))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The IdP's metadata without its XML declaration, with the display name given. */
    private static String entityDescriptor(SamlIdentityProvider idp, String displayName) throws Exception {
        String xml = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(idp.getBaseUrl() + "/metadata")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // The XML declaration is stripped because it may only appear at the very start of a
        // document, and these descriptors are concatenated inside an EntitiesDescriptor; the
        // display name replacement applies only if the metadata contains the text "Example IdP".
        return xml.replaceFirst("^<\\?xml[^>]*>", "").replace(">Example IdP<", ">" + displayName + "<");
    }

    private JsonNode merge() throws Exception {
        // The metadata URL points at the loopback server, and "store" set to true makes the merge
        // persist its result.
        String request = MAPPER.createObjectNode().put("metadataURL", "http://127.0.0.1:" + metadataServer.getAddress().getPort()
                + "/metadata").put("store", true).toString();
        HttpResponse<String> response = call("POST", "/mergeMetadata", "admin", request);
        // The response body becomes the failure message, so a refused merge shows its reason.
        assertEquals(200, response.statusCode(), response.body());
        return MAPPER.readTree(response.body());
    }

    private JsonNode idps() throws Exception {
        return MAPPER.readTree(call("GET", "/config", "admin", null).body()).get("idpConfigurations");
    }

    @Test
    void mergesTwoIdpsFromMetadataAndStoresThem() throws Exception {
        served[0] = "<md:EntitiesDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\">" + entityDescriptor(idpA, "IdP A")
                + entityDescriptor(idpB, "IdP B") + "</md:EntitiesDescriptor>";
        JsonNode result = merge();
        assertEquals(2, result.get("addedCount").asInt());
        assertTrue(result.get("stored").asBoolean());

        JsonNode idps = idps();
        assertEquals(2, idps.size());
        // The stored IdPs follow the order of the descriptors in the metadata: IdP A first, IdP B
        // second.
        assertEquals("https://idp-a.example.test", idps.get(0).get("idpId").asText());
        assertEquals(idpA.getSsoUrl(), idps.get(0).get("postBindingURL").asText());
        assertEquals("IdP A", idps.get(0).get("name").asText());
        assertTrue(idps.get(1).get("createdFromMetadata").asBoolean());
        // A user without admin rights is refused with 403, even with an empty request body.
        assertEquals(403, call("POST", "/mergeMetadata", "bob", "{}").statusCode());
    }

    @Test
    void aMergeKeepsLocalChangesAndRemovesIdpsNoLongerInTheMetadata() throws Exception {
        served[0] = "<md:EntitiesDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\">" + entityDescriptor(idpA, "IdP A")
                + entityDescriptor(idpB, "IdP B") + "</md:EntitiesDescriptor>";
        merge();
        ObjectNode config = (ObjectNode) MAPPER.readTree(call("GET", "/config", "admin", null).body());
        ObjectNode local = (ObjectNode) config.get("idpConfigurations").get(0);
        // The description is a local change, while the SSO URL is set to a value that no longer
        // matches the metadata.
        local.put("description", "changed here").put("postBindingURL", "https://stale.example.test/sso");
        assertEquals(204, call("PUT", "/config", "admin", config.toString()).statusCode());

        // This time a bare EntityDescriptor for IdP A alone is served, without the surrounding
        // EntitiesDescriptor.
        served[0] = entityDescriptor(idpA, "IdP A");
        JsonNode result = merge();
        // IdP A counts as changed because its SSO URL differs from the metadata; IdP B is removed
        // because the metadata no longer lists it.
        assertEquals("[\"https://idp-a.example.test\"]", result.get("changedIds").toString());
        assertEquals("[\"https://idp-b.example.test\"]", result.get("removedIds").toString());
        JsonNode idps = idps();
        assertEquals(1, idps.size());
        // After the merge the local description survives, while the SSO URL is taken from the
        // metadata again.
        assertEquals("changed here", idps.get(0).get("description").asText());
        assertEquals(idpA.getSsoUrl(), idps.get(0).get("postBindingURL").asText());
    }

    @Test
    void metadataThatCannotBeFetchedIsRefused() throws Exception {
        // The path /nothing on IdP A's server is used as a metadata URL that cannot be fetched;
        // "store" is left out here.
        String request = MAPPER.createObjectNode().put("metadataURL", idpA.getBaseUrl() + "/nothing").toString();
        HttpResponse<String> response = call("POST", "/mergeMetadata", "admin", request);
        assertEquals(400, response.statusCode());
        assertTrue(response.body().contains("Fetching Metadata failed"), response.body());
    }
}
