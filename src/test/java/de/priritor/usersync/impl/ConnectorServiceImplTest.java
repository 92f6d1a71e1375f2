/*
 * Tests the connector service running in an embedded host. scheduled reconfigures a connector with
 * a cron expression and looks up the job that the scheduler then holds for it. One test checks a
 * valid expression and an invalid one. Another unregisters the factory of a connector that has a
 * directory, checks that the connector is listed as unavailable and its directory is not reported
 * as orphaned, and then registers the factory again. A third checks the error for renaming a
 * directory that does not exist.
 */
package de.priritor.usersync.impl;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.JobDetails;

import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.builtin.jit.JitConnectorFactory;
import examplehost.ExampleHost;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectorServiceImplTest {
    private static ExampleHost host;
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

    /**
     * The configure result is not checked here. A null return means the scheduler holds no job
     * under the id built from the fixed prefix plus the uid.
     */
    private static JobDetails scheduled(String uid, String cronExpression) throws Exception {
        Map<String, Object> config = JSONUtil.fromJson(JSONUtil.asJson(connectorService.getConnectorByUniqueId(uid).getConnector().getConfiguration()), Map.class);
        config.put("name", "Scheduled");
        config.put("directoryId", host.getUserStore().getDirectories().get(0).id);
        config.put("scheduled", true);
        config.put("cronExpression", cronExpression);
        connectorService.configure(uid, JSONUtil.asJson(config));
        return host.getContext().getBean(SchedulerService.class).getJobDetails(JobId.of("de.priritor.usersync.UserSyncJobId_" + uid));
    }

    @Test
    void aValidCronExpressionSchedulesTheNextRunAndAnInvalidOneNone() throws Exception {
        String uid = connectorService.create("de.priritor.usersync.builtin.testconnector.TestConnector").getUniqueId();
        // The fields are second, minute, hour, day of month, month and day of week, so 0 30 4 * *
        // ? fires daily at 04:30.
        JobDetails daily = scheduled(uid, "0 30 4 * * ?");
        assertEquals("0 30 4 * * ?", daily.getSchedule().getCronScheduleInfo().getCronExpression());
        // A daily schedule's next run is at most 24 hours away: 24 * 60 * 60 * 1000 = 86,400,000
        // ms.
        assertTrue(daily.getNextRunTime().getTime() - System.currentTimeMillis() <= 24L * 60 * 60 * 1000);
        // Same uid as the daily job, so null also shows that reconfiguring with an invalid
        // expression leaves no job, not even the earlier one.
        assertNull(scheduled(uid, "every morning"));
    }

    @Test
    void aConnectorWhoseFactoryIsGoneIsListedAsUnavailableAndItsDirectoryIsNotOrphaned() throws Exception {
        String uid = connectorService.create("de.priritor.usersync.builtin.jit.JitConnector").getUniqueId();
        // The description is empty; the directory is then set in the connector's configuration, so
        // it counts as in use.
        long directory = connectorService.createDirectory("Login " + uid, "");
        Map<String, Object> config = JSONUtil.fromJson(JSONUtil.asJson(connectorService.getConnectorByUniqueId(uid).getConnector().getConfiguration()), Map.class);
        config.put("directoryId", directory);
        connectorService.configure(uid, JSONUtil.asJson(config));
        JitConnectorFactory factory = host.getContext().getBean(JitConnectorFactory.class);
        // The factory is re-registered in the finally block, so later tests can still create JIT
        // connectors when an assertion here fails.
        factory.unregister();
        try {
            assertTrue(connectorService.getConnectors().stream()
                    .anyMatch(connector -> connector.getUniqueId().equals(uid) && (Object) connector.getConnector() instanceof UnavailableConnector));
            // Even without a factory, the connector's stored configuration still claims the
            // directory, so it must not be listed as orphaned.
            assertTrue(connectorService.getOrphanedDirectories().stream().noneMatch(orphaned -> orphaned.getId() == directory));
        } finally {
            connectorService.getConnectorFactoryRegistry().register(factory);
        }
    }

    @Test
    void renamingADirectoryThatIsNotThereFailsAsNotFound() {
        // The id 999999 is assumed not to exist in a freshly started host.
        assertThrows(DirectoryNotFoundException.class, () -> connectorService.renameDirectory(999999L, "name", "description"));
    }
}
