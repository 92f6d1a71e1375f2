/*
 * Starts the example host as Jira, creates two authentication trackers and two response ids, and
 * backdates one of each directly through ActiveObjects. It then waits for the scheduled cleanup to
 * remove the old tracker and checks that the old response id is gone too while both fresh entries
 * remain. The host is stopped after each test.
 */
package com.priritor.atlasplugins.samlsso.cleanup;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.priritor.atlasplugins.samlsso.responseidstore.ActiveObjectsResponseIdStore;
import com.priritor.atlasplugins.samlsso.responseidstore.AoStoredResponseId;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.tracker.activeobjects.AoAuthenticationTracker;

import examplehost.ExampleHost;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The cleanup job as the example host's scheduler runs it, 15 to 25 seconds after the configuration is stored; the
 * metadata reload job stores it again 15 to 25 seconds after the start, so the cleanup may come 50 seconds after it.
 */
class CleanupJobRunnerTest {

    /**
     * Milliseconds in one hour.
     */
    private static final long HOURS = 60L * 60 * 1000;

    private ExampleHost host;

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    @Test
    void removesOnlyTheTrackersAndResponseIdsOlderThanTheirStorageTime() throws Exception {
        host = new ExampleHost("jira");
        host.start(0);
        AuthenticationTrackerRepository trackers = host.getContext().getBean(AuthenticationTrackerRepository.class);
        ActiveObjectsResponseIdStore responseIds = host.getContext().getBean(ActiveObjectsResponseIdStore.class);
        ActiveObjects activeObjects = host.getContext().getBean(ActiveObjects.class);
        String old = trackers.create().getTrackerId();
        String fresh = trackers.create().getTrackerId();
        responseIds.add("old-response");
        responseIds.add("fresh-response");
        // both are kept for 48 hours by default
        AoAuthenticationTracker oldTracker = activeObjects.get(AoAuthenticationTracker.class, old);
        // 49 hours is one more than the 48-hour default, so the backdated entries are due while
        // the fresh ones, created moments ago, are not.
        oldTracker.setCreated(System.currentTimeMillis() - 49 * HOURS);
        oldTracker.save();
        AoStoredResponseId oldResponse = activeObjects.get(AoStoredResponseId.class, "old-response");
        oldResponse.setCreated(System.currentTimeMillis() - 49 * HOURS);
        oldResponse.save();

        // Polls once a second for at most 60 seconds, which covers the up to 50-second delay
        // described above, and stops as soon as the old tracker is gone.
        for (int i = 0; i < 60 && trackers.has(old); i++) {
            Thread.sleep(1000);
        }
        assertFalse(trackers.has(old));
        assertTrue(trackers.has(fresh));
        // Checked only once the tracker has disappeared, so the test expects a single cleanup run
        // to remove both kinds of entry.
        assertFalse(responseIds.contains("old-response"));
        assertTrue(responseIds.contains("fresh-response"));
    }
}
