/*
 * Checks that POSTing to the newidp endpoint of a running example host returns a new IdP
 * configuration built for the requested type. The new IdP is numbered after the IdPs already
 * listed in the request's currentConfigurationData. Each test gets its own freshly started host,
 * with an extra non-administrator user "bob", and stops it afterwards. newIdp sends the JSON body
 * with Basic credentials and picks the password from the user name.
 */
package com.priritor.atlasplugins.samlsso.configuration;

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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * New IdP configurations from the templates data/idpDefaults/*.json through /newidp of the running example host.
 */
class NewIdpResourceTest {

    /**
     * One Jackson mapper, shared by every test, both builds the request bodies and parses the
     * responses.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ExampleHost host;

    @BeforeEach
    void start() throws Exception {
        host = new ExampleHost("bamboo");
        host.start(0);
        // "bob" goes into the first directory with password "pw", which is what newIdp sends for
        // any user other than admin; the tests use him as a logged-in user who must get 403.
        host.getUserStore().addUser(host.getUserStore().getDirectories().get(0).id, "bob", "Bob", "bob@example.com", "pw");
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    private HttpResponse<String> newIdp(String user, String body) throws Exception {
        // Only the name "admin" gets password "admin"; every other name gets "pw", so only users
        // created with that password can log in.
        String password = "admin".equals(user) ? "admin" : "pw";
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/rest/samlsso-admin/1.0/newidp"))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void createsANewIdpOfTheRequestedTypeAfterTheExistingOnes() throws Exception {
        ObjectNode request = MAPPER.createObjectNode().put("idpType", "OKTA");
        // A single existing SAML IdP with id 3 and weight 30; the assertions below expect the new
        // IdP to get id 4 and weight 40 from it.
        request.putObject("currentConfigurationData").putArray("idpConfigurations").addObject()
                .put("protocolType", "SAML").put("id", 3).put("weight", 30).put("idpId", "https://idp.example.test");
        HttpResponse<String> response = newIdp("admin", request.toString());
        assertEquals(200, response.statusCode(), response.body());
        JsonNode idp = MAPPER.readTree(response.body());
        assertEquals("SAML", idp.get("protocolType").asText());
        assertEquals("OKTA", idp.get("idpType").asText());
        // Name and relay state parameter are not in the request, so the expected values come from
        // the server side for type OKTA.
        assertEquals("Okta", idp.get("name").asText());
        assertEquals(4, idp.get("id").asInt());
        assertEquals(40, idp.get("weight").asInt());
        assertEquals("RelayState", idp.get("relayStateParameterName").asText());
        // The same body sent as bob is refused with 403, so creating an IdP is limited to the
        // administrator.
        assertEquals(403, newIdp("bob", request.toString()).statusCode());
    }

    @Test
    void withoutATypeAnOtherIdpAndWithoutAConfigurationNothing() throws Exception {
        // No idpType key and an empty IdP list: the server is expected to fall back to type OTHER,
        // with id 1 and weight 10.
        ObjectNode request = MAPPER.createObjectNode();
        request.putObject("currentConfigurationData").putArray("idpConfigurations");
        JsonNode idp = MAPPER.readTree(newIdp("admin", request.toString()).body());
        assertEquals("OTHER", idp.get("idpType").asText());
        assertEquals(1, idp.get("id").asInt());
        assertEquals(10, idp.get("weight").asInt());
        // A body with a type but without currentConfigurationData is refused with 400 instead of
        // being treated as an empty list.
        assertEquals(400, newIdp("admin", "{\"idpType\":\"OKTA\"}").statusCode());
    }
}
