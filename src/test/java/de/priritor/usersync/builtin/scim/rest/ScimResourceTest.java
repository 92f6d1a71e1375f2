/*
 * Checks the SCIM 2.0 endpoints of a user-sync connector over HTTP against one example host
 * started for the whole class, and the SCIM filter helpers directly. The HTTP test creates a SCIM
 * connector through the admin REST API and then calls its endpoints as a bearer-token client and
 * as the admin. Without a licence, the user and group endpoints refuse with 403, while the service
 * provider configuration is still served. The second test parses filters and checks which ones are
 * rejected as invalidFilter.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.filters.Filter;
import com.unboundid.scim2.common.filters.FilterType;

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
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SCIM 2.0 endpoints of a connector as a SCIM client meets them in the running example host.
 */
class ScimResourceTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * HTTP Basic credentials for the host's admin user, admin with password admin.
     */
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    private static ExampleHost host;

    @BeforeAll
    static void start() throws Exception {
        host = new ExampleHost("jira");
        host.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /**
     * Sends a request below the admin REST base path with the given Authorization header and a
     * JSON Content-Type; a null body is sent as no body.
     */
    private static HttpResponse<String> call(String method, String path, String authorization, String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/rest/samlsso-admin/1.0" + path))
                .header("Authorization", authorization).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void aClientIsRefusedFromTheStartForWantOfALicence() throws Exception {
        // Creating a connector as admin returns its uniqueId and a configuration holding the
        // bearer token a SCIM client would use.
        JsonNode connector = JSON.readTree(call("POST", "/usersync/connector", ADMIN,
                "{\"connectorClassName\": \"de.priritor.usersync.builtin.scim.ScimConnector\"}").body());
        String scim = "/usersync/connector/" + connector.get("uniqueId").asText() + "/scim/v2";

        // The connector's own bearer token is refused with 403, with the licence message in the
        // SCIM error's detail field.
        HttpResponse<String> users = call("GET", scim + "/Users", "Bearer " + connector.get("configuration").get("token").asText(), null);
        assertEquals(403, users.statusCode());
        assertEquals("User Sync is not licensed", JSON.readTree(users.body()).get("detail").asText());
        // Admin credentials are refused in the same way, and the refused POST must not have
        // created the group.
        assertEquals(403, call("POST", scim + "/Groups", ADMIN, "{\"displayName\": \"scim-users\"}").statusCode());
        assertTrue(host.getUserStore().findGroup("scim-users").isEmpty());

        // An unknown connector id gives 400, not the licence refusal.
        assertEquals(400, call("GET", "/usersync/connector/none/scim/v2/Users", ADMIN, null).statusCode());
        // The check matches exact text, spacing included, so it depends on how the response is
        // serialized.
        assertTrue(call("GET", scim + "/ServiceProviderConfig", ADMIN, null).body().contains("\"patch\": {\"supported\": true}"));
    }

    @Test
    void filtersAreParsedAndABadOneIsAnInvalidFilter() throws Exception {
        Filter filter = ScimRequestUtils.parseFilter("userName eq \"jdoe\"");
        assertEquals(FilterType.EQUAL, filter.getFilterType());
        assertEquals("userName", filter.getAttributePath().toString());
        // An eq filter keeps its type, its attribute path and its quoted value as a JSON text
        // node.
        assertEquals("jdoe", filter.getComparisonValue().textValue());
        // A missing filter yields null rather than an error.
        assertNull(ScimRequestUtils.parseFilter(null));
        // A filter that does not parse throws BadRequestException with scimType invalidFilter.
        assertEquals("invalidFilter", assertThrows(BadRequestException.class, () -> ScimRequestUtils.parseFilter("userName eq"))
                .getScimError().getScimType());
        // A presence filter and an or of two filters do parse, but conversion to an attribute
        // filter rejects them with the same invalidFilter type.
        for (String unsupported : new String[] {"userName pr", "userName eq \"a\" or userName eq \"b\""}) {
            assertEquals("invalidFilter", assertThrows(BadRequestException.class,
                    () -> ScimRequestUtils.convertToAttributeFilter(ScimRequestUtils.parseFilter(unsupported), null)).getScimError().getScimType());
        }
    }
}
