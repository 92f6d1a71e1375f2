/*
 * Builds Groovy connectors by compiling the configured script into a GroovyConnectorCode subclass
 * and handing the instance to GroovyConnector. create swallows compilation failures and gives the
 * connector a null script, so the connector reports the problem when it is used. validate reports
 * the same failures as errors on the groovyCode field and warns about the deprecated
 * three-argument syncSingleUser. New configurations are seeded with a default script that is read
 * from the classpath once.
 */
package de.priritor.usersync.builtin.groovyconnector;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.Utils;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractConnectorFactory;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;

@SuppressWarnings("unused")
@Named("groovyConnectorFactory")
public class GroovyConnectorFactory extends AbstractConnectorFactory<GroovyConnector, GroovyConnectorConfiguration> {

    /**
     * Read when the class is initialised; every empty configuration this factory creates starts
     * from this script.
     */
    private static final String DEFAULT_SCRIPT = Utils.readFromClasspath("/GroovyConnectorDefault.groovy");
    private final ComponentLocator componentLocator;

    @Inject
    public GroovyConnectorFactory(
            final ConnectorService connectorService,
            final @ComponentImport ComponentLocator componentLocator,
            final PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider
            ) throws ConnectorFactoryAlreadyRegisteredException {
        super(connectorService, platformSpecificConfigDefaultsProvider);
        this.componentLocator = componentLocator;
    }

    /**
     * newConnector and lastUpdated are passed on to the created connector.
     */
    @Nonnull
    @Override
    public GroovyConnector create(@Nonnull GroovyConnectorConfiguration connectorConfiguration, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        // Compiles on each call with a new class loader. If compilation fails, the connector is
        // still built, with a null script, so it logs a warning and fails sync and lookup requests
        // instead of this method throwing.
        try {
            // Compile the Groovy Code
            GroovyConnectorCode groovyCode = compileGroovyCode(connectorConfiguration.getGroovyCode());
            // Create the Connector
            return new GroovyConnector(connectorService, connectorConfiguration, groovyCode, componentLocator, atlasUserAdapter, newConnector, lastUpdated);
        } catch (GroovyScriptCompilationFailedException e) {
            // Let the connector handle the failure and log a good error-message
            return new GroovyConnector(connectorService, connectorConfiguration, null, componentLocator, atlasUserAdapter, newConnector, lastUpdated);
        }
    }

    @Override
    @Nonnull
    public Class<GroovyConnector> getConnectorClass() {
        return GroovyConnector.class;
    }

    @Override
    @Nonnull
    public Class<GroovyConnectorConfiguration> getConfigurationClass() {
        return GroovyConnectorConfiguration.class;
    }

    @Override
    @Nonnull
    public String getName() {
        return "Groovy";
    }

    @Override
    @Nonnull
    public String getDescription() {
        return "Connector containing a Groovy Script";
    }

    @Override
    @Nonnull
    public GroovyConnectorConfiguration createEmptyConfiguration(final String uniqueId) {
        // The default constructor sets cleanup to NONE; the display name, the given id and the
        // classpath default script are then applied.
        GroovyConnectorConfigurationImpl config = new GroovyConnectorConfigurationImpl();
        config.setName("new Groovy Connector");
        config.setUniqueId(uniqueId);
        config.setGroovyCode(DEFAULT_SCRIPT);
        return config;
    }

    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull final GroovyConnectorConfiguration config) {
        // Base validation runs first; the script result is nested under the groovyCode key so its
        // messages attach to that field.
        ValidationResult validationResult = super.validate(config);

        // Check Groovy Code
        ValidationResult codeResult = ValidationResult.create();
        validationResult.add("groovyCode", codeResult);
        // Null and empty scripts get an error without compiling. Any other script is compiled and
        // instantiated, so a script constructor that throws is also reported as an error.
        if (config.getGroovyCode() != null && !config.getGroovyCode().isEmpty()) {
            try {
                GroovyConnectorCode compiledCode = compileGroovyCode(config.getGroovyCode());
                // The old signature still compiles, so it only produces a warning.
                if (usesDeprecatedSyncSingleUser(compiledCode)) {
                    codeResult.addWarning("The code should override syncSingleUser(SyncSingleUserWrapper) instead of syncSingleUser(String,Map,Map)");
                }
            } catch (GroovyScriptCompilationFailedException e) {
                // The message is the cause's toString, because the exception was built from a
                // cause only.
                codeResult.addError(e.getMessage());
            }
        } else {
            codeResult.addError("GroovyCode must not be empty");
        }

        return validationResult;
    }

    /**
     * An instance of the GroovyConnectorCode-class is needed to check this
     * @param compiledCode the script to be checked
     * @return true if the deprecated syncSingleUser(String,Map,Map) method is overridden
     */
    private boolean usesDeprecatedSyncSingleUser(final GroovyConnectorCode compiledCode) {
        // getDeclaredMethod sees only methods declared on the script class itself, so the
        // base-class stub with this signature does not count.
        try {
            compiledCode.getClass().getDeclaredMethod("syncSingleUser", String.class, Map.class, Map.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Uses a fresh GroovyClassLoader whose parent is this class's loader, so scripts can see the
     * plugin's classes; the loader is closed once the instance exists.
     */
    public GroovyConnectorCode compileGroovyCode(String groovyCode) throws GroovyScriptCompilationFailedException {
        // Setup Groovy Compiler-Configuration
        final CompilerConfiguration compilerConfig = new CompilerConfiguration();
        // Add some base imports
        final ImportCustomizer importCustomizer = new ImportCustomizer();
        // Star imports let scripts use these packages' types without import statements.
        importCustomizer.addStarImports(
                // Connector classes
                "de.priritor.usersync.builtin.groovyconnector",
                // Needed in all Connectors
                "de.priritor.usersync.api",
                "de.priritor.usersync.api.exception",
                "de.priritor.usersync.spi",
                "de.priritor.usersync.util",
                "de.priritor.usersync.util.http",
                // Useful for working with AtlasUserAdapter
                "de.priritor.atlasuser.api.user",
                "de.priritor.atlasuser.api.directory",
                "de.priritor.atlasuser.api.exception",
                "de.priritor.atlasuser.api",
                "de.priritor.atlasuser.impl.user",
                // These are not in usersync-api, but could nonetheless be useful
                "de.priritor.retransform.data",
                // Java annotations and useful standard annotations
                "javax.annotation",
                // JSON helpers
                "groovy.json",
                // http
                "okhttp3"
        );
        // Static members of FindUserResult, such as found, notFound and failed, can be called
        // unqualified.
        importCustomizer.addStaticStars("de.priritor.usersync.api.FindUserResult");

        compilerConfig.addCompilationCustomizers(importCustomizer);

        // Compile the Groovy-Script
        try (GroovyClassLoader groovyClassLoader = new GroovyClassLoader(getClass().getClassLoader(), compilerConfig)) {
            // The cast is unchecked; a script class that does not extend GroovyConnectorCode fails
            // with ClassCastException when the instance is returned, which is caught and wrapped
            // below.
            @SuppressWarnings("unchecked")
            final Class<GroovyConnectorCode> scriptClass = groovyClassLoader.parseClass(groovyCode);

            // Instantiate the script class
            return scriptClass.getConstructor().newInstance();
        } catch (CompilationFailedException | ClassCastException | IOException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            // Compile, access and instantiation failures all become one checked type for create
            // and validate to handle.
            throw new GroovyScriptCompilationFailedException(e);
        }
    }

    @Override
    @Nonnull
    public String getFilenameForConfigurationFragment() {
        return "frontend/editGroovyConnector.json";
    }


}
