/*
 * Compiles Groovy source once, with the nested abstract script class as its base, then answers
 * each cleanup decision by instantiating that compiled class anew and calling its shouldCleanup.
 * The base class gives scripts helpers for the current time, attribute lookup, JSON output and the
 * user's effective timestamp, plus a logger. Star imports make the user and data packages usable
 * without import lines. Failures at compile time or during a decision surface as
 * GroovyScriptException.
 */
package de.priritor.usersync.api.cleanup;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.commons.util.JSONUtil;

import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroovyCleanupDecider
        implements CleanupDecider {
    /**
     * Cleans up users whose effective timestamp is strictly older than the sync start, the same
     * rule TimestampBasedCleanupDecider applies.
     */
    public static final String DEFAULT_CODE = "boolean shouldCleanup(AtlasUser atlasUser, long syncStartedAtTimestamp) {\n" +
            "    return timestamp(atlasUser) < syncStartedAtTimestamp\n" +
            "}";

    private final Class<GroovyCleanupDeciderScript> cleanupDeciderScriptClass;

    @SuppressWarnings("unchecked")
    public GroovyCleanupDecider(@Nullable String groovyCode) throws GroovyScriptException {
        if (groovyCode == null) {
            throw new GroovyScriptException("Code must not be null");
        }

        CompilerConfiguration compilerConfig = new CompilerConfiguration();
        ImportCustomizer importCustomizer = new ImportCustomizer();
        importCustomizer.addStarImports(
                "de.priritor.commons.data",
                "javax.annotation",
                "de.priritor.atlasuser.api.user"
        );
        compilerConfig.addCompilationCustomizers(importCustomizer);
        // The script base class is what lets the compiled class be cast to
        // GroovyCleanupDeciderScript; a nested class must be named by its binary name with $.
        compilerConfig.setScriptBaseClass("de.priritor.usersync.api.cleanup.GroovyCleanupDecider$GroovyCleanupDeciderScript");

        try (GroovyClassLoader groovyClassLoader = new GroovyClassLoader(
                GroovyCleanupDeciderScript.class.getClassLoader(),
                compilerConfig)) {
            // The loader is closed once parsing finishes; only the returned Class is kept and used
            // for every decision.
            cleanupDeciderScriptClass = groovyClassLoader.parseClass(groovyCode);
        }
        catch (CompilationFailedException | ClassCastException | IOException e) {
            throw new GroovyScriptException(e);
        }
    }

    @Override
    public boolean shouldCleanup(@Nonnull AtlasUser atlasUser, long syncStartedAtTimestamp)
            throws GroovyScriptException {
        try {
            // A fresh instance per call means no script fields carry over between decisions; the
            // compiled class needs a public no-arg constructor.
            GroovyCleanupDeciderScript groovyCleanupDeciderScript =
                cleanupDeciderScriptClass.getConstructor().newInstance();

            return groovyCleanupDeciderScript.shouldCleanup(atlasUser, syncStartedAtTimestamp);
        }
        catch (Exception e) {
            throw new GroovyScriptException(e);
        }
    }

    public abstract static class GroovyCleanupDeciderScript
            extends Script
            implements CleanupDecider {

        protected final Logger logger = LoggerFactory.getLogger(GroovyCleanupDeciderScript.class);

        protected long now() {
            return System.currentTimeMillis();
        }

        @Nullable
        protected String get(@Nonnull AtlasUser atlasUser, @Nonnull String key) {
            return atlasUser.get(key).orElse(null);
        }

        protected String asJson(Object object) {
            return JSONUtil.asJson(object);
        }

        /**
         * Missing attributes count as 0 and a non-numeric value throws NumberFormatException; e.g.
         * real 1000 and simulate 2000 give 2000.
         */
        protected long timestamp(@Nonnull AtlasUser atlasUser) {
            long realTimestamp = Long.parseLong(atlasUser.get("ATLAS_USER_TIMESTAMP").orElse("0"));
            long simulateTimestamp = Long.parseLong(atlasUser.get("ATLAS_USER_SIMULATE_TIMESTAMP").orElse("0"));

            return Math.max(simulateTimestamp, realTimestamp);
        }
    }

    public static class GroovyScriptException extends CleanupDecisionException {
        public GroovyScriptException(Throwable cause) {
            super(cause);
        }

        public GroovyScriptException(String message) {
            super(message);
        }
    }
}
