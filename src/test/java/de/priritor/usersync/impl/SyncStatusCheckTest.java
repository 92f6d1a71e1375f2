package de.priritor.usersync.impl;

import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.exception.SyncCanceledException;
import de.priritor.usersync.heartbeat.HeartbeatReceiver;
import examplehost.ExampleHost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs that are cancelled, that are alive, and runs whose node is gone.
 */
class SyncStatusCheckTest {
    private static ExampleHost host;
    private static SyncStatusRepository statuses;

    @BeforeAll
    static void start() throws Exception {
        host = new ExampleHost("jira");
        host.start(0);
        statuses = host.getContext().getBean(SyncStatusRepository.class);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    private static SyncStatus running(String node) {
        SyncStatus status = statuses.create("connector", node);
        status.setStatus(Task.Status.RUNNING);
        return status;
    }

    @Test
    void runsOnNodesThatAreNotActiveAreMarkedDead() {
        SyncStatus elsewhere = running("node-that-left");
        SyncStatus here = running(ClusterNodeInformation.NOT_CLUSTERED);
        host.getContext().getBean(SyncStatusCheck.class).checkForRunningSyncs();
        assertEquals(Task.Status.DEAD, elsewhere.getStatus());
        assertEquals(Task.Status.RUNNING, here.getStatus());
    }

    @Test
    void aCancelledRunStopsAtTheNextCheckAndARunningOneSendsHeartbeats() {
        SyncStatus status = running(ClusterNodeInformation.NOT_CLUSTERED);
        status.facade().checkCancelAndSendHeartbeat();
        assertTrue(host.getContext().getBean(HeartbeatReceiver.class).getLastHeartbeat(status.getId()) > 0);

        status.cancel();
        assertEquals(Task.Status.CANCELLING, status.getStatus());
        assertThrows(SyncCanceledException.class, () -> status.facade().checkCancel());

        SyncStatus done = statuses.create("connector");
        done.cancel();
        assertEquals(Task.Status.NEW, done.getStatus());
    }
}
