/*
 * Decides whether a connector group is required by running user-supplied Groovy code. create
 * compiles the script once, with RequiredGroupCheckerGroovyCode as its base class and default star
 * imports, then instantiates it and keeps that single instance. Each isRequiredGroup call passes
 * the group's attributes to the script's method. Compile and load problems come out of create as
 * GroovyCompilationFailedException, and errors thrown by the script become
 * RequiredGroupCheckFailedException.
 */
package de.priritor.usersync.impl.requiredgroups;

import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.RequiredGroupChecker;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.annotation.Nonnull;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;

public class GroovyBasedRequiredGroupChecker implements LocalRequiredGroupChecker
{
    private final RequiredGroupCheckerGroovyCode groovyCheckerCode;

    /**
     * Private, so instances come only from create and always hold a compiled script.
     */
    private GroovyBasedRequiredGroupChecker(RequiredGroupCheckerGroovyCode groovyCheckerCode)
    {
        this.groovyCheckerCode = groovyCheckerCode;
    }

    public static LocalRequiredGroupChecker create(@Nonnull String groovyCode) throws GroovyCompilationFailedException
    {
        RequiredGroupCheckerGroovyCode connectorCode = compileGroovyCode(groovyCode);
        return new GroovyBasedRequiredGroupChecker(connectorCode);
    }

    public static RequiredGroupCheckerGroovyCode compileGroovyCode(String groovyCode) throws GroovyCompilationFailedException
    {
        CompilerConfiguration compilerConfig = new CompilerConfiguration();
        ImportCustomizer importCustomizer = new ImportCustomizer();
        // Lets scripts use types from these two packages, such as StructuredData, without writing
        // imports.
        importCustomizer.addStarImports("de.priritor.commons.data", "javax.annotation");
        compilerConfig.addCompilationCustomizers(importCustomizer);

        // Making the script a subclass of the abstract base means a script that defines
        // isRequiredGroup(StructuredData) implements the abstract method and can use asJson and
        // logger.
        compilerConfig.setScriptBaseClass(RequiredGroupCheckerGroovyCode.class.getCanonicalName());

        // The parent loader is the base class's own loader, so the compiled script can resolve
        // RequiredGroupCheckerGroovyCode.
        try (GroovyClassLoader groovyClassLoader = new GroovyClassLoader(RequiredGroupCheckerGroovyCode.class.getClassLoader(), compilerConfig)) {
            Class<RequiredGroupCheckerGroovyCode> scriptClass = groovyClassLoader.parseClass(groovyCode);

            // Only creates the object; the script body is not run here.
            return scriptClass.getConstructor().newInstance();
        }
        catch (CompilationFailedException | ClassCastException | IOException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            // All compile, load and reflection errors are folded into one checked type, so callers
            // handle a single exception.
            throw new GroovyCompilationFailedException(e);
        }
    }

    @Override
    public boolean isRequiredGroup(ConnectorGroup connectorGroup) throws RequiredGroupCheckFailedException
    {
        try {
            // The same script instance serves every call, so any state the script keeps in fields
            // carries over between groups and callers.
            return groovyCheckerCode.isRequiredGroup(connectorGroup.getGroupAttributes());
        }
        catch (Exception e) {
            // Catching Exception turns script errors and runtime exceptions alike into a checked
            // failure; Errors still propagate.
            throw new RequiredGroupCheckFailedException(e);
        }
    }

    /**
     * Extends the check-failure exception, so a caller that catches check failures also catches
     * compilation failures.
     */
    public static class GroovyCompilationFailedException extends RequiredGroupCheckFailedException
    {
        public GroovyCompilationFailedException(Exception cause) {
            super(cause);
        }
    }
}
