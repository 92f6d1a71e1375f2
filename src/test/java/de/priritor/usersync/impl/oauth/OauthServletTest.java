package de.priritor.usersync.impl.oauth;

import de.priritor.usersync.api.ConnectorStorageManager;
import de.priritor.usersync.builtin.ConnectorSyncFixture;
import examplehost.directory.KeycloakDirectoryServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The OAuth servlets through the running host (the consent callback's success is in the Google connector's test).
 */
class OauthServletTest {
    private static ConnectorSyncFixture fixture;
    private static KeycloakDirectoryServer server;

    @BeforeAll
    static void start() throws Exception {
        fixture = ConnectorSyncFixture.start();
        server = new KeycloakDirectoryServer(ConnectorSyncFixture.data());
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        fixture.stop();
    }

    private static String clientCredentialsConnector() throws Exception {
        return fixture.connector("de.priritor.usersync.builtin.keycloak.KeycloakConnector", Map.of("baseUrl", server.getBaseUrl(), "realm", "acme",
                "clientId", "sync", "clientSecret", "secret"));
    }

    private static HttpResponse<String> get(String path, boolean asAdmin) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(fixture.host.getBaseUrl() + "/plugins/servlet/de.priritor.usersync/oauth2/" + path));
        if (asAdmin) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void anAdministratorResetsAConnectorsTokens() throws Exception {
        String uid = clientCredentialsConnector();
        assertTrue(fixture.connector(uid).doConnectionTest().get(0).isSuccess());
        ConnectorStorageManager storage = fixture.connectorService.getConnectorStorageManager();
        assertTrue(storage.get(uid, "ACCESS_TOKEN").isPresent());

        assertEquals(403, get("resetAuthorization?connectorId=" + uid, false).statusCode());
        HttpResponse<String> reset = get("resetAuthorization?connectorId=" + uid, true);
        assertEquals(200, reset.statusCode(), reset.body());
        assertFalse(storage.get(uid, "ACCESS_TOKEN").isPresent());
    }

    @Test
    void theCallbackRefusesRequestsItCannotAnswer() throws Exception {
        assertTrue(get("authorize?code=c", false).body().contains("state-parameter is missing"));
        HttpResponse<String> notCodeFlow = get("authorize?code=c&state=" + clientCredentialsConnector(), false);
        assertEquals(400, notCodeFlow.statusCode());
        assertTrue(notCodeFlow.body().contains("Connector is no AuthorizationCodeConnector"), notCodeFlow.body());
    }
}
