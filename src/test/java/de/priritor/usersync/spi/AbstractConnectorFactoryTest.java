package de.priritor.usersync.spi;

import de.priritor.usersync.api.NotificationService;
import de.priritor.usersync.builtin.testconnector.TestConnectorConfiguration;
import de.priritor.usersync.builtin.testconnector.TestConnectorFactory;
import examplehost.ExampleHost;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One host serves every test of the class, so state it gathers, such as notifications, carries
 * over from test to test.
 */
class AbstractConnectorFactoryTest {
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

    @Test
    void anOldConfigurationIsMigratedAndTheMovedGroupsAreNotified() throws Exception {
        // A version 1 configuration: the test expects parsing to move "requiredGroups" into the
        // required connector groups and "userAttributeMapping" into attribute transformation
        // configs.
        TestConnectorConfiguration config = host.getContext().getBean(TestConnectorFactory.class).parseConfiguration(
                "{\"uniqueId\": \"old\", \"name\": \"Old\", \"version\": 1, \"requiredGroups\": [\"devs\"],"
                        + " \"userAttributeMapping\": [{\"applicationField\": \"ATTR_EMAIL\", \"connectorFieldExpression\": \"EMAIL\"}]}");
        assertEquals(Collections.singletonList("devs"), config.getRequiredConnectorGroups());
        assertTrue(config.getAttributeTransformationConfigs().stream().anyMatch(mapping -> mapping.getTarget().getName().equals("ATTR_EMAIL")));
        // Only checks that such a notification exists, since the shared service may hold others;
        // the message begins with the configuration's name.
        assertTrue(host.getContext().getBean(NotificationService.class).getAll().stream()
                .anyMatch(notification -> notification.getMessage().startsWith("Old: Moved Required Groups")));
    }
}
