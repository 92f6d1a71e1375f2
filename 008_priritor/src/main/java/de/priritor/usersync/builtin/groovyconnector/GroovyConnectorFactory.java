/*
 * Builds GroovyConnector instances by compiling the script text from a configuration into a
 * GroovyConnectorCode subclass and instantiating it. Compilation uses a fixed set of star imports
 * and a static star import of FindUserResult, so scripts can name these types unqualified. A
 * script that fails to compile still yields a connector, with no script, while validate reports
 * the compilation error and warns about the deprecated three-argument syncSingleUser. New
 * configurations start from a default script read from the classpath.
 */
package de.priritor.usersync.builtin.groovyconnector;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.Utils;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractConnectorFactory;

import groovy.lang.GroovyClassLoader;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.codehaus.groovy.control.customizers.ImportCustomizer;

@Named("groovyConnectorFactory")
public class GroovyConnectorFactory extends AbstractConnectorFactory<GroovyConnector, GroovyConnectorConfiguration> {

    /**
     * Read once, when the class is loaded.
     */
    private static final String DEFAULT_SCRIPT = Utils.readFromClasspath("/GroovyConnectorDefault.groovy");
    private final ComponentLocator componentLocator;

    @Inject
    public GroovyConnectorFactory(ConnectorService connectorService,
                                  @ComponentImport ComponentLocator componentLocator,
                                  PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider) throws ConnectorFactoryAlreadyRegisteredException {
        super(connectorService, platformSpecificConfigDefaultsProvider);
        this.componentLocator = componentLocator;
    }

    @Nonnull
    @Override
    public GroovyConnector create(@Nonnull final GroovyConnectorConfiguration connectorConfiguration, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        try {
            // Each create call compiles the script anew, with its own class loader and its own
            // script instance.
            GroovyConnectorCode groovyCode = compileGroovyCode(connectorConfiguration.getGroovyCode());
            return new GroovyConnector(connectorService, connectorConfiguration, groovyCode, componentLocator, atlasUserAdapter, newConnector, lastUpdated);
        } catch (GroovyScriptCompilationFailedException e) {
            // The compilation error is dropped here: the connector still loads, but its sync calls
            // report that no script is available, and the cause only shows up through validate.
            return new GroovyConnector(connectorService, connectorConfiguration, null, componentLocator, atlasUserAdapter, newConnector, lastUpdated);
        }
    }

    @Nonnull
    @Override
    public Class<GroovyConnector> getConnectorClass() {
        return GroovyConnector.class;
    }

    @Nonnull
    @Override
    public Class<GroovyConnectorConfiguration> getConfigurationClass() {
        return GroovyConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getName() {
        return "Groovy";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "Connector containing a Groovy Script";
    }

    @Nonnull
    @Override
    public GroovyConnectorConfiguration createEmptyConfiguration(String uniqueId) {
        GroovyConnectorConfigurationImpl config = new GroovyConnectorConfigurationImpl();
        config.setName("new Groovy Connector");
        config.setUniqueId(uniqueId);
        config.setGroovyCode(DEFAULT_SCRIPT);
        return config;
    }

    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull GroovyConnectorConfiguration config) {
        ValidationResult validationResult = super.validate(config);

        ValidationResult codeResult = ValidationResult.create();
        // Script problems are collected under the groovyCode key of the overall result.
        validationResult.add("groovyCode", codeResult);

        // Null or empty code is reported as an error without attempting compilation.
        if (config.getGroovyCode() == null || config.getGroovyCode().isEmpty()) {
            codeResult.addError("GroovyCode must not be empty");
        } else {
            try {
                // Validation fully compiles and instantiates the script, so its constructor and
                // field initializers run here; init() is not called, since only the
                // GroovyConnector constructor calls it.
                GroovyConnectorCode compiledCode = compileGroovyCode(config.getGroovyCode());
                if (usesDeprecatedSyncSingleUser(compiledCode)) {
                    codeResult.addWarning("The code should override syncSingleUser(SyncSingleUserWrapper) instead of syncSingleUser(String,Map,Map)");
                }
            } catch (GroovyScriptCompilationFailedException e) {
                codeResult.addError(e.getMessage());
            }
        }

        return validationResult;
    }

    /**
     * Same declared-method check as GroovyConnector.doesOverrideSyncSingleUserWithMapParameter.
     */
    private boolean usesDeprecatedSyncSingleUser(GroovyConnectorCode compiledCode) {
        try {
            compiledCode.getClass().getDeclaredMethod("syncSingleUser", String.class, Map.class, Map.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public GroovyConnectorCode compileGroovyCode(String groovyCode) throws GroovyScriptCompilationFailedException {
        CompilerConfiguration compilerConfig = new CompilerConfiguration();
        // add default imports
        ImportCustomizer importCustomizer = new ImportCustomizer();
        importCustomizer.addStarImports(
                "de.priritor.usersync.builtin.groovyconnector",
                "de.priritor.usersync.api",
                "de.priritor.usersync.api.exception",
                "de.priritor.usersync.spi",
                "de.priritor.usersync.util",
                "de.priritor.usersync.util.http",
                "de.priritor.atlasuser.api.user",
                "de.priritor.atlasuser.api.directory",
                "de.priritor.atlasuser.api.exception",
                "de.priritor.atlasuser.api",
                "de.priritor.atlasuser.impl.user",
                "de.priritor.retransform.data",
                "jakarta.annotation",
                "groovy.json",
                "okhttp3"
        );
        // Lets scripts call the static factory methods of FindUserResult, such as notFound(),
        // without qualifying them.
        importCustomizer.addStaticStars("de.priritor.usersync.api.FindUserResult");
        compilerConfig.addCompilationCustomizers(new CompilationCustomizer[]{importCustomizer});

        // The plugin's own class loader is the parent, so the script can resolve the imported
        // plugin types; the Groovy loader is closed when the block ends.
        try (GroovyClassLoader groovyClassLoader = new GroovyClassLoader(this.getClass().getClassLoader(), compilerConfig)) {
            // The script class needs a public no-arg constructor; a class that does not extend
            // GroovyConnectorCode fails with a ClassCastException when the instance is returned,
            // which the catch below wraps.
            Class<GroovyConnectorCode> scriptClass = groovyClassLoader.parseClass(groovyCode);
            return scriptClass.getConstructor().newInstance();
        } catch (CompilationFailedException | ClassCastException | IOException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            // Compile, cast and reflection failures all become one checked exception, which create
            // and validate handle.
            throw new GroovyScriptCompilationFailedException(e);
        }
    }

    @Nonnull
    @Override
    public String getFilenameForConfigurationFragment() {
        return "frontend/editGroovyConnector.json";
    }
}
