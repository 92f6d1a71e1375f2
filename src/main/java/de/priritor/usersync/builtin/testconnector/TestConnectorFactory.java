/*
 * Registers the test connector type and creates its instances and fresh configurations. create
 * hands the injected shared-home provider to each connector, which uses it to save generated
 * users. validate adds an email-domain check to the inherited checks. The type reports itself as
 * not visible.
 */
package de.priritor.usersync.builtin.testconnector;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SharedHomeProvider;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractConnectorFactory;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@Named("testConnectorFactory")
@JsonAutoDetect
public class TestConnectorFactory extends AbstractConnectorFactory<TestConnector, TestConnectorConfiguration> {

    /**
     * Passed to every connector that create builds, where it gives the directory for generated
     * user files.
     */
    private final SharedHomeProvider sharedHomeProvider;

    @Inject
    public TestConnectorFactory(ConnectorService connectorService, SharedHomeProvider sharedHomeProvider, PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider)
            throws ConnectorFactoryAlreadyRegisteredException {
        super(connectorService, platformSpecificConfigDefaultsProvider);
        this.sharedHomeProvider = sharedHomeProvider;
    }

    @Nonnull
    @Override
    public TestConnector create(@Nonnull TestConnectorConfiguration testConnectorConfiguration, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        // Uses the connectorService and atlasUserAdapter inherited from the parent factory; the
        // test users are loaded or generated inside this call.
        return new TestConnector(connectorService, atlasUserAdapter, testConnectorConfiguration, sharedHomeProvider, newConnector, lastUpdated);
    }

    @Nonnull
    @Override
    public TestConnectorConfiguration createEmptyConfiguration(String uniqueId) {
        // A new configuration starts with the defaults of TestConnectorConfigurationImpl and no
        // test data, so its first sync generates users.
        TestConnectorConfigurationImpl mutableConfig = new TestConnectorConfigurationImpl();
        mutableConfig.setName("new Testconnector");
        mutableConfig.setUniqueId(uniqueId);
        return mutableConfig;
    }

    @Override
    @Nonnull
    public String getName() {
        return "Test Connector";
    }

    @Override
    @Nonnull
    public String getDescription() {
        return "Connector for testing purposes only";
    }

    @Override
    @Nonnull
    public Class<TestConnector> getConnectorClass() {
        return TestConnector.class;
    }

    @Override
    @Nonnull
    public Class<TestConnectorConfiguration> getConfigurationClass() {
        return TestConnectorConfiguration.class;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Nonnull
    @Override
    public String getFilenameForConfigurationFragment() {
        return "frontend/editTestConnector.json";
    }

    @Override
    public String getSingleSyncInputTitle() {
        return "Testconnector";
    }

    @Override
    public String getSingleSyncInputDescription() {
        return "Enter an identifier to single sync a user";
    }

    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull TestConnectorConfiguration configuration) {
        ValidationResult result = super.validate(configuration);
        // Catches an empty domain; TestConnectorConfigurationImpl never holds null because its
        // setter ignores null, but other implementations might.
        if (StringUtil.isNullOrEmpty(configuration.getEmailDomain())) {
            // The error is attached to the emailDomain field and added to whatever super.validate
            // already found.
            result.add("emailDomain", "Email domain must be set.", null);
        }
        return result;
    }
}
