/*
 * Tests the admin REST call that reads an OIDC discovery document: each test starts a fresh
 * OidcProvider replacement and a Bitbucket example host, then posts JSON naming the discovery URL.
 * The host must be started before requests are sent, because every request takes its address from
 * host.getBaseUrl(). The admin account sees the fetched metadata, the plain user bob is refused,
 * and a body without the URL or a URL that cannot be fetched gives an error text.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth.oidc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import examplehost.ExampleHost;
import examplehost.oidc.OidcProvider;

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
 * Reading the discovery document of the OIDC provider replacement through /readOidcMetadata of the running
 * example host.
 */
class ReadOidcMetadataRestResourceTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ExampleHost host;
    private OidcProvider provider;

    @BeforeEach
    void start() throws Exception {
        // The provider starts first so its discovery URL already answers when the host fetches it
        // during a test.
        provider = new OidcProvider("client1", "secret1");
        provider.start();
        host = new ExampleHost("bitbucket");
        host.start(0);
        // Bob goes into the first directory of the user store as a non-admin account, used for the
        // 403 check.
        host.getUserStore().addUser(host.getUserStore().getDirectories().get(0).id, "bob", "Bob", "bob@example.com", "pw");
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
        provider.stop();
    }

    private HttpResponse<String> read(String user, String body) throws Exception {
        // Only "admin" logs in with password "admin"; any other name uses "pw", the password bob
        // was given in start().
        String password = "admin".equals(user) ? "admin" : "pw";
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/rest/samlsso-admin/1.0/readOidcMetadata"))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void readsTheDiscoveryDocument() throws Exception {
        // The body is {"wellKnownUrl": <discovery URL>}, built with Jackson so the URL is escaped
        // as JSON.
        String body = MAPPER.createObjectNode().put("wellKnownUrl", provider.getDiscoveryUrl()).toString();
        HttpResponse<String> response = read("admin", body);
        assertEquals(200, response.statusCode(), response.body());
        JsonNode metadata = MAPPER.readTree(response.body());
        assertEquals(provider.getIssuer(), metadata.get("issuer").asText());
        assertEquals(provider.getBaseUrl() + "/token", metadata.get("token_endpoint").asText());
        // userinfo_endpoint is read as an array here, and its first element is compared.
        assertEquals(provider.getBaseUrl() + "/userinfo", metadata.get("userinfo_endpoint").get(0).asText());
        // The same body sent as bob, who is not an admin, must give 403.
        assertEquals(403, read("bob", body).statusCode());
    }

    @Test
    void aMissingUrlOrAFailedFetchIsABadRequest() throws Exception {
        // Only the error text is checked for the body without wellKnownUrl.
        assertTrue(read("admin", "{\"other\":\"x\"}").body().contains("No wellknownUrl in request"));
        // A path the provider does not serve makes the fetch fail, which must come back as 400.
        HttpResponse<String> response = read("admin", MAPPER.createObjectNode().put("wellKnownUrl", provider.getBaseUrl() + "/nothing").toString());
        assertEquals(400, response.statusCode());
        assertTrue(response.body().contains("Could not fetch metadata from url"));
    }
}
