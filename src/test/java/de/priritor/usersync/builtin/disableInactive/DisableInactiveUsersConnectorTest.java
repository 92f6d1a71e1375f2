/*
 * Tests a cleanup that disables users whose stored last-login time is older than a configured
 * limit. user() adds a user to a dedicated directory, writes "lastAuthenticated" as epoch millis
 * some days back, and reads the user back through the adapter. cleanup() runs
 * CleanupInactiveUsersFunction for that single user and returns the reported operation. One test
 * configures and syncs the full connector; the others check the limit units, users without a
 * timestamp, and simulation. The directory and its users are shared by all tests, so each user
 * name is used once.
 */
package de.priritor.usersync.builtin.disableInactive;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncFunctionFactory;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.cleanup.CleanupBehaviour;
import de.priritor.usersync.spi.Connector;
import examplehost.ExampleHost;
import examplehost.HostUserStore;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Disabling users whose last login is older than the configured time, behind the licence check.
 */
class DisableInactiveUsersConnectorTest {
    /**
     * DAY is a long, so lastLoginDaysAgo * DAY is computed in long. 40 days is 3,456,000,000 ms,
     * beyond the int range.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static ExampleHost host;
    private static HostUserStore store;
    private static AtlasUserAdapter atlasUserAdapter;
    private static long directory;

    @BeforeAll
    static void start() throws Exception {
        host = new ExampleHost("jira");
        host.start(0);
        store = host.getUserStore();
        atlasUserAdapter = host.getContext().getBean(AtlasUserAdapter.class);
        directory = host.getContext().getBean(DirectoryAdapter.class)
                .create(AtlasUserDirectory.builder().name("Staff").description("").build()).getId();
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /**
     * A null argument leaves the attribute unset, modelling a user who never logged in. Otherwise
     * the attribute holds one string with the millis.
     */
    private static AtlasUser user(String name, Long lastLoginDaysAgo) {
        store.addUser(directory, name, name, name + "@example.com", name);
        if (lastLoginDaysAgo != null) {
            store.getUser(directory, name).get().attributes.put("lastAuthenticated",
                    Collections.singleton(String.valueOf(System.currentTimeMillis() - lastLoginDaysAgo * DAY)));
        }
        // Reading the user back through the adapter gives the cleanup the user in the form it
        // works on, including the attribute just written.
        return atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", name, directory)).getResultingUser().get();
    }

    private static AtlasUserResult.Operation cleanup(String maxDuration, boolean withoutTimestamp, AtlasUser user, boolean simulate) {
        SyncStatus status = host.getContext().getBean(SyncStatusRepository.class).create("thresholds");
        // The arguments are the limit text, the adapter, the status, whether users without a
        // timestamp are cleaned up too, and the DISABLE behaviour. get() expects apply to report a
        // result.
        return new CleanupInactiveUsersFunction(maxDuration, atlasUserAdapter, status, withoutTimestamp, CleanupBehaviour.DISABLE, false)
                .apply(user, status, simulate).get().getOperation();
    }

    @Test
    void theConnectorDisablesTheUsersWhoseLastLoginIsOlderThanTheLimit() throws Exception {
        user("gone", 40L);
        user("here", 2L);
        ConnectorService connectorService = host.getContext().getBean(ConnectorService.class);
        String uid = connectorService.create("de.priritor.usersync.builtin.disableInactive.DisableInactiveUsersConnector").getUniqueId();
        Map<String, Object> config = JSONUtil.fromJson(JSONUtil.asJson(connectorService.getConnectorByUniqueId(uid).getConnector().getConfiguration()), Map.class);
        config.put("directoryId", directory);
        // "30" has no unit and is read as days. So "gone", at 40 days, is disabled, and "here", at
        // 2 days, stays active.
        config.put("maxDurationSinceLastLogin", "30");
        assertTrue(connectorService.configure(uid, JSONUtil.asJson(config)).getValidationResult().isValid());

        SyncStatus status = host.getContext().getBean(SyncStatusRepository.class).create(uid);
        Connector<?> connector = connectorService.getConnectorByUniqueId(uid).getConnector();
        connector.sync(host.getContext().getBean(SyncFunctionFactory.class).create(connector, status), status);

        assertEquals(SyncStatus.Result.SUCCESS, status.getSyncStatusResult(), String.valueOf(status.getMessages()));
        assertFalse(store.getUser(directory, "gone").get().active);
        assertTrue(store.getUser(directory, "here").get().active);
    }

    @Test
    void theLimitIsInDaysOrSecondsAndUsersWithoutLastLoginAreKeptUnlessConfigured() {
        // 31 days is past the 30-day limit, so the user is UPDATED; 29 days is within it, so the
        // user is NOT_MODIFIED.
        assertEquals(AtlasUserResult.Operation.UPDATED, cleanup("30", false, user("old", 31L), false));
        assertEquals(AtlasUserResult.Operation.NOT_MODIFIED, cleanup("30", false, user("recent", 29L), false));
        // "60S" means sixty seconds, so a login one day ago is far past the limit.
        assertEquals(AtlasUserResult.Operation.UPDATED, cleanup("60S", false, user("oneDay", 1L), false));
        // Without a timestamp the user is kept, unless the withoutTimestamp flag is true as in the
        // next line.
        assertEquals(AtlasUserResult.Operation.NOT_MODIFIED, cleanup("30", false, user("never", null), false));
        assertEquals(AtlasUserResult.Operation.UPDATED, cleanup("30", true, user("neverToo", null), false));
        assertFalse(store.getUser(directory, "old").get().active);
        assertTrue(store.getUser(directory, "recent").get().active);
    }

    @Test
    void aSimulatedCleanupLeavesTheStoreAsItWas() {
        // In a simulated run the operation is still reported as UPDATED, but the stored user stays
        // active.
        assertEquals(AtlasUserResult.Operation.UPDATED, cleanup("30", false, user("idle", 90L), true));
        assertTrue(store.getUser(directory, "idle").get().active);
        SyncStatus status = host.getContext().getBean(SyncStatusRepository.class).create("anonymize");
        // The same holds for ANONYMIZE_REVERSIBLE. Its result is not checked, only that the stored
        // user is unchanged.
        new CleanupInactiveUsersFunction("30", atlasUserAdapter, status, false, CleanupBehaviour.ANONYMIZE_REVERSIBLE, false)
                .apply(user("absent", 90L), status, true);
        assertTrue(store.getUser(directory, "absent").get().active);
    }
}
