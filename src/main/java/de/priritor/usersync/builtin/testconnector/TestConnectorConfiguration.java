/*
 * Settings of the test connector, read from JSON as TestConnectorConfigurationImpl: user
 * generation parameters, per-user pacing and optional fixed test data.
 */
package de.priritor.usersync.builtin.testconnector;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.ConnectorConfiguration;

@JsonDeserialize(as = TestConnectorConfigurationImpl.class)
public interface TestConnectorConfiguration extends ConnectorConfiguration {
    String getEmailDomain();
    long getMinimalTimePerUser();
    int getCount();
    int getGroupCount();
    String getTestData();
}
