/*
 * Exercises the single sign-on configuration REST under /rest/samlsso-admin/1.0 on the example
 * host, together with the loader and default setter it relies on, called directly. Unlike the
 * other tests here, each test starts its own host through start(product), so one test can walk
 * through every product in turn. call sends any method with an optional body and optional Basic
 * credentials, and samlIdp builds a minimal SAML IdP node. The tests cover reading and writing,
 * validation, export, clear and import, legacy XML import, migration from version 7, and filling
 * in and clearing defaults.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.priritor.atlasplugins.samlsso.HostProduct;

import examplehost.ExampleHost;
import examplehost.HostAuditService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The single sign-on configuration through the running example host (REST at
 * /rest/samlsso-admin/1.0), and the loading rules it rests on.
 */
class SsoConfigurationTest {

    /**
     * Base path of the admin REST; call appends the resource path to it.
     */
    private static final String REST = "/rest/samlsso-admin/1.0";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ExampleHost host;

    @AfterEach
    void stop() throws Exception {
        // The host may be null here, either because the product loop already stopped and cleared
        // it, or because a test failed before start ran.
        if (host != null) {
            host.stop();
        }
    }

    private void start(String product) throws Exception {
        host = new ExampleHost(product);
        host.start(0);
        // bob is added to the first directory, with the password "pw" that call sends for every
        // user except admin.
        long directory = host.getUserStore().getDirectories().get(0).id;
        host.getUserStore().addUser(directory, "bob", "Bob", "bob@example.com", "pw");
    }

    private HttpResponse<String> call(String method, String path, String user, String body) throws Exception {
        // A null body becomes noBody, so the same helper serves GET and DELETE as well as PUT and
        // POST.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + REST + path))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // A null user sends no Authorization header, which makes the request anonymous.
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + ("admin".equals(user) ? "admin" : "pw")).getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static ObjectNode samlIdp(int id, String entityId) {
        ObjectNode idp = MAPPER.createObjectNode();
        idp.put("protocolType", "SAML").put("id", id).put("weight", id).put("name", "IdP " + id).put("idpId", entityId)
                .put("postBindingURL", "https://idp" + id + ".example.com/sso").put("relayStateParameterName", "RelayState");
        return idp;
    }

    @Test
    void eachProductStartsWithAConfigurationAndItsCertificateForTheAdministratorOnly() throws Exception {
        // Every product gets a fresh host; stopping it and clearing the field inside the loop
        // keeps only one host running at a time and lets stop skip hosts that are already down.
        for (String product : ExampleHost.PRODUCTS) {
            start(product);
            // Only GET /config as admin is read here; bob's request for the same resource must get
            // 403.
            JsonNode config = MAPPER.readTree(call("GET", "/config", "admin", null).body());
            assertEquals(ConfigurationData.CURRENT_VERSION, config.get("version").asInt(), product);
            assertTrue(config.get("certificatePEM").asText().startsWith("-----BEGIN CERTIFICATE-----"), product);
            assertEquals(403, call("GET", "/config", "bob", null).statusCode(), product);
            host.stop();
            host = null;
        }
    }

    @Test
    void storesTwoIdpsAndReadsThemBack() throws Exception {
        start("jira");
        // The server's own configuration is the starting point, so every other field stays valid
        // and only the IdP list is replaced.
        ObjectNode config = (ObjectNode) MAPPER.readTree(call("GET", "/config", "admin", null).body());
        config.putArray("idpConfigurations").add(samlIdp(1, "https://idp1.example.com")).add(samlIdp(2, "https://idp2.example.com"));
        // A successful store answers 204 with no body.
        assertEquals(204, call("PUT", "/config", "admin", config.toString()).statusCode());

        JsonNode idps = MAPPER.readTree(call("GET", "/config", "admin", null).body()).get("idpConfigurations");
        assertEquals(2, idps.size());
        assertEquals("https://idp2.example.com", idps.get(1).get("idpId").asText());
        assertEquals("IdP 2", idps.get(1).get("name").asText());
        // The first audit event recorded by the host is expected to list a changed value whose
        // i18n key lies under /idpConfigurations.
        assertTrue(host.getContext().getBean(HostAuditService.class).getEvents().get(0).getChangedValues().stream()
                .anyMatch(change -> change.getI18nKey().startsWith("/idpConfigurations")));
        // The same body PUT by bob is refused, so only the administrator can write the
        // configuration.
        assertEquals(403, call("PUT", "/config", "bob", config.toString()).statusCode());
    }

    @Test
    void aBrokenValueIsRefusedWithItsValidationMessage() throws Exception {
        start("confluence");
        ObjectNode config = (ObjectNode) MAPPER.readTree(call("GET", "/config", "admin", null).body());
        // A clock skew of -1 breaks the rule that it must be positive; the 400 body must carry
        // that validation message.
        config.put("clockSkew", -1);
        HttpResponse<String> response = call("PUT", "/config", "admin", config.toString());
        assertEquals(400, response.statusCode());
        assertTrue(response.body().contains("Clock skew must be > 0"), response.body());
    }

    @Test
    void exportsClearsAndImports() throws Exception {
        start("bitbucket");
        ObjectNode config = (ObjectNode) MAPPER.readTree(call("GET", "/config", "admin", null).body());
        config.putArray("idpConfigurations").add(samlIdp(1, "https://idp1.example.com"));
        call("PUT", "/config", "admin", config.toString());

        // The export is served as a downloadable attachment, and its body is reused below as the
        // import data.
        HttpResponse<String> export = call("GET", "/json", "admin", null);
        assertEquals("attachment; filename=samlSingleSignOn.json", export.headers().firstValue("Content-Disposition").orElse(null));
        // DELETE empties the configuration; the read that follows must show no IdPs.
        assertEquals(204, call("DELETE", "/config", "admin", null).statusCode());
        assertEquals(0, MAPPER.readTree(call("GET", "/config", "admin", null).body()).get("idpConfigurations").size());

        // Import takes the exported text wrapped in a "data" field and answers with a
        // configuration; the test stores that result with a separate PUT before reading the IdP
        // back.
        HttpResponse<String> imported = call("POST", "/json", "admin", MAPPER.createObjectNode().put("data", export.body()).toString());
        assertEquals(200, imported.statusCode());
        assertEquals(204, call("PUT", "/config", "admin", imported.body()).statusCode());
        assertEquals("https://idp1.example.com",
                MAPPER.readTree(call("GET", "/config", "admin", null).body()).get("idpConfigurations").get(0).get("idpId").asText());
    }

    @Test
    void importsALegacyXmlSupportFile() throws Exception {
        start("bamboo");
        // A legacy support file at version 7 uses old element names (entityId,
        // authenticationAttribute, selectedLoginBinding) that the assertions below expect to be
        // mapped to the current fields.
        String xml = "<supportInfo><configurationData><version>7</version><entityId>https://sp.example.com</entityId>"
                + "<idpConfigurations><idpConfiguration><id>1</id><weight>1</weight><name>Old IdP</name>"
                + "<entityId>https://login.onelogin.com/xyz</entityId><postBindingURL>https://login.onelogin.com/sso</postBindingURL>"
                + "<selectedLoginBinding>POST</selectedLoginBinding><includeProtocolBindingInRequest>true</includeProtocolBindingInRequest>"
                + "<authenticationAttribute>EMAIL</authenticationAttribute><fullnameAttribute>displayName</fullnameAttribute>"
                + "<certificates/></idpConfiguration></idpConfigurations></configurationData>"
                + "<ssoPluginInfo><pluginKey>com.priritor.atlasplugins.samlsso</pluginKey></ssoPluginInfo></supportInfo>";
        HttpResponse<String> response = call("POST", "/json", "admin", MAPPER.createObjectNode().put("data", xml).toString());
        assertEquals(200, response.statusCode(), response.body());
        JsonNode idp = MAPPER.readTree(response.body()).get("idpConfigurations").get(0);
        // The old IdP entityId becomes idpId, the OneLogin host is expected to be recognised as
        // type ONELOGIN, and EMAIL is expected to become ATTR_EMAIL.
        assertEquals("https://login.onelogin.com/xyz", idp.get("idpId").asText());
        assertEquals("ONELOGIN", idp.get("idpType").asText());
        assertEquals("SAME_AS_REQUEST", idp.get("protocolBindingOfResponse").asText());
        assertEquals("ATTR_EMAIL", idp.get("findByAttributeName").asText());

        // The same file marked version 9 is refused with 400.
        String tooNew = xml.replace("<version>7</version>", "<version>9</version>");
        assertEquals(400, call("POST", "/json", "admin", MAPPER.createObjectNode().put("data", tooNew).toString()).statusCode());
    }

    @Test
    void migratesAVersion7ConfigurationToTheCurrentVersion() throws Exception {
        // A version-7 JSON configuration with old keys: entityId, overrideLoginUrl and the userid,
        // email and group attribute settings.
        String v7 = "{\"version\":7,\"nonSsoDestinations\":[],\"overrideLoginUrl\":true,\"idpConfigurations\":[{"
                + "\"id\":1,\"weight\":1,\"name\":\"Okta\",\"entityId\":\"http://www.okta.com/abc\","
                + "\"useridMatchesNameId\":false,\"useridAttribute\":\"{givenName}.{sn}\",\"lowercaseConvert\":true,"
                + "\"emailAttribute\":\"mail\",\"groupAttribute\":\"memberOf\",\"skipUntransformedGroups\":true,"
                + "\"groupTransformations\":[{\"regex\":\"cn=(.*),ou=.*\",\"replacement\":\"$1\"}]}]}";
        // The loader is called directly, without a host, for the JIRA product.
        ConfigurationData config = new JsonConfigurationLoader().load(v7, HostProduct.JIRA);

        assertEquals(ConfigurationData.CURRENT_VERSION, config.version);
        // The old overrideLoginUrl flag is expected to carry over as redirectToSso.
        assertTrue(config.redirectToSso);
        // Migration for JIRA is expected to add this JIRA path to the non-SSO destinations.
        assertTrue(config.nonSsoDestinations.contains(".*/secure/johnson/events/dismiss"));
        SamlIdpConfigurationData idp = (SamlIdpConfigurationData) config.idpConfigurations.get(0);
        assertEquals("http://www.okta.com/abc", idp.idpId);
        assertEquals(IdPType.OKTA, idp.idpType);
        assertEquals("ATTR_NAME", idp.findByAttributeName);
        // Transformation 0 is built from the userid combiner expression with lowercasing, and
        // transformation 2 from the group attribute with its one regex replacement.
        assertEquals("{givenName}.{sn}", idp.attributeTransformations.get(0).source.fieldCombinerExpression);
        assertTrue(idp.attributeTransformations.get(0).transformations.toLowerCase);
        assertEquals("memberOf", idp.attributeTransformations.get(2).source.key);
        assertEquals(1, idp.attributeTransformations.get(2).transformations.regexAndReplacement.items.size());
        // no full name mapping: no user creation
        assertTrue(!idp.enableUserCreation);

        // A version-6 configuration cannot be migrated and throws instead of loading.
        assertThrows(ConfigurationMigrationException.class, () -> new JsonConfigurationLoader().load("{\"version\":6}", HostProduct.JIRA));
    }

    @Test
    void defaultsAreFilledInAndClearedAgain() throws Exception {
        start("fecru");
        ConfigurationDefaultSetter defaultSetter = host.getContext().getBean(ConfigurationDefaultSetter.class);
        ConfigurationData config = new ConfigurationData();
        config.idpConfigurations.add(new SamlIdpConfigurationData());
        // Defaults are filled into an otherwise empty configuration holding one blank SAML IdP.
        defaultSetter.addSamlDefaults(config, true);

        SamlIdpConfigurationData idp = (SamlIdpConfigurationData) config.idpConfigurations.get(0);
        // The SP entity ID default is derived from the host's base URL.
        assertEquals(host.getBaseUrl() + "/plugins/servlet/samlsso", config.entityId);
        assertEquals("RelayState", idp.relayStateParameterName);
        // A blank IdP is expected to receive four default attribute transformations.
        assertEquals(4, idp.attributeTransformations.size());
        assertTrue(config.nonSsoUserAgents.contains("ms-office"));

        // Clearing nulls the values that equal their defaults and keeps the rest; the final
        // assertion expects the input config to keep its error page template.
        ConfigurationData cleared = defaultSetter.clearSamlDefaults(config);
        assertNull(cleared.errorPageTemplate);
        assertNull(((SamlIdpConfigurationData) cleared.idpConfigurations.get(0)).relayStateParameterName);
        assertEquals(config.entityId, cleared.entityId);
        assertTrue(config.errorPageTemplate.contains("SAML Single Sign On failed"));
    }
}
