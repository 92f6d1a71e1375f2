/*
 * Tests the sync work behind the licence check by calling the test connector's sync directly, with
 * a status from the repository and a sync function from the factory. The synced users go into a
 * directory created at startup that holds the groups devs and ops. Each test creates its own
 * connector. configure rewrites that connector's configuration with test data and a pace per user.
 * The first test syncs twice to check creation, updates, group removal and the deactivation of
 * users no longer present. The second cancels a paced sync from another thread.
 */
package de.priritor.usersync.impl;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.commons.task.api.Task;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncFunctionFactory;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.spi.Connector;
import examplehost.ExampleHost;
import examplehost.HostUserStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The sync work behind the licence check: the test connector's users into a directory of the host.
 */
class SyncFunctionImplTest {
    private static ExampleHost host;
    private static HostUserStore store;
    private static ConnectorService connectorService;
    private static long directory;

    @BeforeAll
    static void start() throws Exception {
        host = new ExampleHost("jira");
        host.start(0);
        store = host.getUserStore();
        connectorService = host.getContext().getBean(ConnectorService.class);
        // The groups are created before any test, because the test users are assigned to devs and
        // ops.
        directory = host.getContext().getBean(DirectoryAdapter.class)
                .create(AtlasUserDirectory.builder().name("Test users").description("synced").build()).getId();
        store.addGroup(directory, "devs");
        store.addGroup(directory, "ops");
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /**
     * Builds one record in the test connector's data format; FULLNAME is the upper-cased name and
     * GROUPS the given list.
     */
    private static Map<String, Object> user(String id, String name, String email, String... groups) {
        return Map.of("Unique_ID", id, "USERID", name, "EMAIL", email, "FULLNAME", name.toUpperCase(), "GROUPS", Arrays.asList(groups));
    }

    private static String testConnector(Object testData) throws Exception {
        String uid = connectorService.create("de.priritor.usersync.builtin.testconnector.TestConnector").getUniqueId();
        configure(uid, testData);
        return uid;
    }

    private static void configure(String uid, Object testData) throws Exception {
        configure(uid, testData, 0);
    }

    /**
     * minimalTimePerUser sets the pace of the sync, and 0 leaves it unpaced. The assertion makes a
     * test stop at once if the configuration is rejected.
     */
    private static void configure(String uid, Object testData, long minimalTimePerUser) throws Exception {
        Map<String, Object> config = JSONUtil.fromJson(JSONUtil.asJson(connectorService.getConnectorByUniqueId(uid).getConnector().getConfiguration()), Map.class);
        config.put("name", "Test " + uid);
        config.put("directoryId", directory);
        config.put("testData", testData);
        config.put("minimalTimePerUser", minimalTimePerUser);
        assertTrue(connectorService.configure(uid, JSONUtil.asJson(config)).getValidationResult().isValid());
    }

    /**
     * Runs on the calling thread and returns the status after connector.sync returns, so the
     * counts can be read straight away.
     */
    private static SyncStatus sync(String uid) throws Exception {
        SyncStatus status = host.getContext().getBean(SyncStatusRepository.class).create(uid);
        Connector<?> connector = connectorService.getConnectorByUniqueId(uid).getConnector();
        connector.sync(host.getContext().getBean(SyncFunctionFactory.class).create(connector, status), status);
        return status;
    }

    private static Set<String> groups(String user) {
        // A TreeSet gives equality with the expected sets no matter what order the store returns.
        return new TreeSet<>(store.getGroupsOfUser(directory, user, false));
    }

    @Test
    void syncCreatesUpdatesRemovesFromGroupsAndCleansUpUsersNotSeen() throws Exception {
        // ann is in devs and ops and bob is in devs; both are new, so the first sync must add 2.
        String uid = testConnector(Arrays.asList(user("1", "ann", "ann@example.com", "devs", "ops"), user("2", "bob", "bob@example.com", "devs")));
        SyncStatus first = sync(uid);
        assertEquals(SyncStatus.Result.SUCCESS, first.getSyncStatusResult(), String.valueOf(first.getMessages()));
        assertEquals(2, first.getAddedCount());
        assertEquals("ann@example.com", store.getUser(directory, "ann").get().email);
        assertEquals(new TreeSet<>(Arrays.asList("devs", "ops")), groups("ann"));

        // Only ann remains, with a new email and with devs only, so the next sync must update her
        // and drop her from ops.
        configure(uid, Collections.singletonList(user("1", "ann", "ann@example.org", "devs")));
        SyncStatus second = sync(uid);
        // ann's new email and group, and bob's cleanup
        assertEquals(2, second.getUpdatedCount(), String.valueOf(second.getMessages()));
        assertEquals("ann@example.org", store.getUser(directory, "ann").get().email);
        assertEquals(Collections.singleton("devs"), groups("ann"));
        // bob was not seen in the second sync; he stays in the store but is deactivated.
        assertFalse(store.getUser(directory, "bob").get().active);
    }

    @Test
    void aCancelledSyncStopsBeforeTheNextUser() throws Exception {
        String uid = testConnector(Collections.emptyList());
        // Three users at 300 ms each means that after the 400 ms sleep below the sync should still
        // be on the second user, so cancelling stops it before the third.
        configure(uid, Arrays.asList(user("11", "u1", "u1@example.com"), user("12", "u2", "u2@example.com"), user("13", "u3", "u3@example.com")), 300);
        SyncStatus status = host.getContext().getBean(SyncStatusRepository.class).create(uid);
        Connector<?> connector = connectorService.getConnectorByUniqueId(uid).getConnector();
        // The sync runs on its own thread so that this thread can cancel it partway through.
        Thread run = new Thread(() -> connector.sync(host.getContext().getBean(SyncFunctionFactory.class).create(connector, status), status));
        run.start();
        Thread.sleep(400);
        status.cancel();
        // Waits for the sync to stop before reading the final status and count.
        run.join();
        assertEquals(Task.Status.CANCELLED, status.getStatus());
        // Fewer than three added shows the cancel took effect before the last user; the count is
        // printed if it did not.
        assertTrue(status.getAddedCount() < 3, String.valueOf(status.getAddedCount()));
    }
}
