package de.priritor.usersync.builtin;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncFunctionFactory;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.spi.Connector;
import examplehost.ExampleHost;
import examplehost.HostUserStore;
import examplehost.directory.DirectoryData;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * For the tests of the directory API connectors: the example host with a directory to sync into, the
 * directory the replacements serve (three users, two groups), and syncs run behind the licence check as
 * the guarded code runs them.
 */
public final class ConnectorSyncFixture {
    /**
     * Fixed ids that group members refer to; the last digit tells the three users apart.
     */
    public static final String ALICE = "a1f0c6e2-0000-4000-8000-000000000001";
    public static final String BOB = "a1f0c6e2-0000-4000-8000-000000000002";
    public static final String CAROL = "a1f0c6e2-0000-4000-8000-000000000003";

    public final ExampleHost host;
    public final HostUserStore store;
    public final ConnectorService connectorService;
    public final long directory;

    private ConnectorSyncFixture(ExampleHost host) throws Exception {
        this.host = host;
        this.store = host.getUserStore();
        this.connectorService = host.getContext().getBean(ConnectorService.class);
        // The sync goes into a directory of its own. Its two groups exist before any sync so that
        // memberships land in them.
        this.directory = host.getContext().getBean(DirectoryAdapter.class)
                .create(AtlasUserDirectory.builder().name("Synced").description("synced").build()).getId();
        store.addGroup(directory, "developers");
        store.addGroup(directory, "operators");
    }

    public static ConnectorSyncFixture start() throws Exception {
        ExampleHost host = new ExampleHost("jira");
        host.start(0);
        return new ConnectorSyncFixture(host);
    }

    public void stop() throws Exception {
        host.stop();
    }

    /** alice and bob are developers, bob and carol operators; the replacements hand out pages of two. */
    public static DirectoryData data() {
        DirectoryData data = new DirectoryData();
        data.clientId = "sync";
        data.clientSecret = "secret";
        data.apiToken = "token";
        data.tenant = "contoso";
        data.realm = "acme";
        data.domain = "example.com";
        data.pageSize = 2;
        data.users.add(new DirectoryData.User(ALICE, "alice@example.com", "alice@example.com", "Alice", "Archer"));
        data.users.add(new DirectoryData.User(BOB, "bob@example.com", "bob@example.com", "Bob", "Baker"));
        data.users.add(new DirectoryData.User(CAROL, "carol@example.com", "carol@example.com", "Carol", "Cook"));
        data.groups.add(new DirectoryData.Group("g1", "developers", ALICE, BOB));
        data.groups.add(new DirectoryData.Group("g2", "operators", BOB, CAROL));
        return data;
    }

    /** A connector of that class with these settings, syncing into the directory; its unique id. */
    @SuppressWarnings("unchecked")
    public String connector(String connectorClassName, Map<String, Object> settings) throws Exception {
        // The connector's default configuration is round-tripped through JSON into a mutable map,
        // and the settings are laid over it. Name and directoryId are set last, so settings cannot
        // override them. The uid keeps the names of several connectors distinct.
        String uid = connectorService.create(connectorClassName).getUniqueId();
        Map<String, Object> config = JSONUtil.fromJson(JSONUtil.asJson(connector(uid).getConfiguration()), Map.class);
        config.putAll(settings);
        config.put("name", connectorClassName + " " + uid);
        config.put("directoryId", directory);
        assertTrue(connectorService.configure(uid, JSONUtil.asJson(config)).getValidationResult().isValid());
        return uid;
    }

    public Connector<?> connector(String uid) throws Exception {
        return connectorService.getConnectorByUniqueId(uid).getConnector();
    }

    /** The connector's sync into the directory, as the licensed sync job runs it. */
    public SyncStatus sync(String uid) throws Exception {
        // A fresh status for each sync collects its result and messages.
        SyncStatus status = host.getContext().getBean(SyncStatusRepository.class).create(uid);
        Connector<?> connector = connector(uid);
        connector.sync(host.getContext().getBean(SyncFunctionFactory.class).create(connector, status), status);
        return status;
    }

    /** The sync succeeded and the directory holds the replacement's users, with their groups. */
    public void assertSynced(SyncStatus status) {
        // The status messages are shown on failure. Users are looked up by email, and groups are
        // compared as sets, so order does not count.
        assertEquals(SyncStatus.Result.SUCCESS, status.getSyncStatusResult(), String.valueOf(status.getMessages()));
        assertEquals("carol@example.com", store.getUser(directory, "carol@example.com").get().email);
        assertEquals(Set.of("developers"), groups("alice@example.com"));
        assertEquals(Set.of("developers", "operators"), groups("bob@example.com"));
        assertEquals(Set.of("operators"), groups("carol@example.com"));
    }

    private Set<String> groups(String user) {
        return new TreeSet<>(store.getGroupsOfUser(directory, user, false));
    }

    /** Whether some request to the replacement carried all these texts. */
    public static boolean requested(Iterable<String> requestLog, String... parts) {
        for (String request : requestLog) {
            if (Arrays.stream(parts).allMatch(request::contains)) {
                return true;
            }
        }
        return false;
    }
}
