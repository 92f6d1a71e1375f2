/*
 * Tests a connector that gets its users from a Groovy script, running inside an embedded example
 * host. Each test creates its own connector and sets the script through configure. configure
 * rewrites the connector's JSON configuration so that the mapped user attributes read the script's
 * keys, and it reports whether the result is valid. The sync test first runs the connector through
 * the user sync service, which stops at the licence check. It then calls the connector's own sync
 * with a fresh status and sync function, so the scripted users do reach the host's store. The host
 * and the connector service are started once and shared by both tests.
 */
package de.priritor.usersync.builtin.groovyconnector;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.commons.task.api.Task;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncFunctionFactory;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.spi.Connector;
import examplehost.ExampleHost;
import examplehost.HostUserStore;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A connector whose users come from a Groovy script.
 */
class GroovyConnectorTest {
    /**
     * The script counts its runs in connector storage under runs, reading a missing value as 0. It
     * then hands two fixed users to the sync. Its map keys are the source keys that configure maps
     * to the user attributes.
     */
    private static final String SCRIPT = "package groovy\n"
            + "import de.priritor.commons.data.StructuredData\n"
            + "class ConnectorCode extends GroovyConnectorCode {\n"
            + "    void sync(SyncWrapper sync) {\n"
            + "        int run = (read('runs') ?: '0') as int\n"
            + "        write('runs', run + 1)\n"
            + "        [[userName: 'gina', email: 'gina@example.com', displayName: 'Gina', groups: []],\n"
            + "         [userName: 'gus', email: 'gus@example.com', displayName: 'Gus', groups: []]].each { sync.syncUser(StructuredData.create(it)) }\n"
            + "    }\n"
            + "}\n";
    private static ExampleHost host;
    /**
     * Shared by both tests; each test works on a connector with its own uid, so one test's
     * configuration does not change another's.
     */
    private static ConnectorService connectorService;

    @BeforeAll
    static void start() throws Exception {
        host = new ExampleHost("jira");
        host.start(0);
        connectorService = host.getContext().getBean(ConnectorService.class);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /** A Groovy connector with this code, its connector attributes mapped to the user's; returns whether it is valid. */
    private static boolean configure(String uid, String code) throws Exception {
        // Starts from the connector's current configuration turned back into a JSON tree, so every
        // field this method leaves alone keeps its existing value.
        ObjectNode config = (ObjectNode) JSONUtil.asJsonNode(connectorService.getConnectorByUniqueId(uid).getConnector().getConfiguration());
        Map<String, String> sources = Map.of("ATTR_NAME", "userName", "ATTR_EMAIL", "email", "ATTR_FULLNAME", "displayName", "ATTR_GROUPS", "groups");
        // A transformation whose target name is in sources gets a SINGLE source keyed by the
        // matching script field; for example, target ATTR_EMAIL gets key email. Targets not in the
        // map keep their source.
        for (JsonNode mapping : config.get("attributeTransformationConfigs")) {
            String source = sources.get(mapping.get("target").get("name").asText());
            if (source != null) {
                ((ObjectNode) mapping).set("source", JSONUtil.asJsonNode("{\"type\": \"SINGLE\", \"key\": \"" + source + "\"}"));
            }
        }
        // The first directory of the host's user store is the target; get(0) throws if the store
        // has none.
        config.put("name", "Groovy " + uid).put("groovyCode", code).put("directoryId", host.getUserStore().getDirectories().get(0).id);
        // Only the validation outcome is returned, so an invalid script must show up as an invalid
        // result rather than as an exception.
        return connectorService.configure(uid, config.toString()).getValidationResult().isValid();
    }

    @Test
    void aScriptsSyncFailsWithTheLicenceMessageFromTheStartAndSyncsItsUsersBehindIt() throws Exception {
        HostUserStore store = host.getUserStore();
        String uid = connectorService.create("de.priritor.usersync.builtin.groovyconnector.GroovyConnector").getUniqueId();
        assertTrue(configure(uid, SCRIPT));

        SyncStatus fromTheStart = host.getContext().getBean(UserSyncService.class).sync(uid);
        // Re-reads the status by id at most 100 times, 100 ms apart, which is about ten seconds.
        // If it never reaches DONE, the assertions below check the last status read.
        for (int i = 0; i < 100 && fromTheStart.getStatus() != Task.Status.DONE; i++) {
            Thread.sleep(100);
            fromTheStart = host.getContext().getBean(SyncStatusRepository.class).get(fromTheStart.getId()).get();
        }
        assertTrue(String.valueOf(fromTheStart.getMessages()).contains("No licence is installed for this app"), String.valueOf(fromTheStart.getMessages()));
        assertTrue(store.findUser("gina").isEmpty());

        // Calling the connector directly, with a status created in the repository, bypasses the
        // service that applied the licence check.
        Connector<?> connector = connectorService.getConnectorByUniqueId(uid).getConnector();
        SyncStatus behind = host.getContext().getBean(SyncStatusRepository.class).create(uid);
        connector.sync(host.getContext().getBean(SyncFunctionFactory.class).create(connector, behind), behind);
        assertEquals(SyncStatus.Result.SUCCESS, behind.getSyncStatusResult(), String.valueOf(behind.getMessages()));
        assertEquals(2, behind.getAddedCount());
        assertEquals("gina@example.com", store.findUser("gina").get().email);
        // The expected value "1" means the refused run through the service did not store a
        // counter; only the direct run did.
        assertEquals("1", connector.getConnectorStorageValue("runs").get());
    }

    @Test
    void theFactoryRefusesAScriptThatDoesNotCompileOrIsNoConnectorCode() throws Exception {
        String uid = connectorService.create("de.priritor.usersync.builtin.groovyconnector.GroovyConnector").getUniqueId();
        // The first call is valid, so each false result afterwards comes from the code alone: an
        // unclosed class body, a class that does not extend GroovyConnectorCode, and an empty
        // script.
        assertTrue(configure(uid, SCRIPT));
        assertFalse(configure(uid, "class ConnectorCode extends GroovyConnectorCode {"));
        assertFalse(configure(uid, "class ConnectorCode { }"));
        assertFalse(configure(uid, ""));
    }
}
