/*
 * Takes the cleanup decision from Groovy code. The constructor compiles that code once into a
 * script class based on GroovyCleanupDeciderScript, with extra star imports. Each shouldCleanup
 * call then creates a fresh instance of that class and calls the script's own shouldCleanup.
 * Failures during compilation and at runtime both surface as GroovyScriptException.
 */
package de.priritor.usersync.api.cleanup;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.commons.util.JSONUtil;

import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroovyCleanupDecider implements CleanupDecider{

  @SuppressWarnings("unused")
  public static final String DEFAULT_CODE = "boolean shouldCleanup(AtlasUser atlasUser, long syncStartedAtTimestamp) {\n" +
                  "    return timestamp(atlasUser) < syncStartedAtTimestamp\n" +
                  "}";
  private final Class<GroovyCleanupDeciderScript> cleanupDeciderScriptClass;

  public GroovyCleanupDecider(@Nullable String groovyCode) throws GroovyScriptException {
    if(groovyCode == null)  throw new GroovyScriptException("Code must not be null");
    CompilerConfiguration compilerConfig = new CompilerConfiguration();
    ImportCustomizer importCustomizer = new ImportCustomizer();
    importCustomizer.addStarImports("de.priritor.commons.data", "javax.annotation", "de.priritor.atlasuser.api.user");
    compilerConfig.addCompilationCustomizers(importCustomizer);
    // The base class supplies the helpers below and the abstract shouldCleanup that the script
    // code must implement.
    compilerConfig.setScriptBaseClass("de.priritor.usersync.api.cleanup.GroovyCleanupDecider$GroovyCleanupDeciderScript");

    try (GroovyClassLoader groovyClassLoader = new GroovyClassLoader(GroovyCleanupDeciderScript.class.getClassLoader(), compilerConfig)) {
      this.cleanupDeciderScriptClass = groovyClassLoader.parseClass(groovyCode);
    } catch (CompilationFailedException | ClassCastException | IOException e) {
      throw new GroovyScriptException(e);
    }
  }


  @Override
  public boolean shouldCleanup(@Nonnull AtlasUser atlasUser, long syncStartedAtTimestamp) throws GroovyScriptException {
    try {
      // Creating a new instance per call keeps script fields from carrying over between users.
      GroovyCleanupDeciderScript groovyCleanupDeciderScript = this.cleanupDeciderScriptClass.getConstructor().newInstance();
      return groovyCleanupDeciderScript.shouldCleanup(atlasUser, syncStartedAtTimestamp);
    } catch (Exception e) {
      // Exceptions thrown by the script itself are wrapped as well, so callers see a single
      // checked type.
      throw new GroovyScriptException(e);
    }

  }

  @SuppressWarnings("unused")
  public abstract static class GroovyCleanupDeciderScript extends Script implements CleanupDecider {


    protected final Logger logger = LoggerFactory.getLogger(GroovyCleanupDeciderScript.class);

    protected long now(){
      return System.currentTimeMillis();
    }

    @Nullable
    protected String get(@Nonnull AtlasUser atlasUser, @Nonnull String key){
      return atlasUser.get(key).orElse(null);
    }

    protected String asJson(Object object){
      return JSONUtil.asJson(object);
    }

    protected long timestamp(@Nonnull AtlasUser atlasUser){
      return Long.parseLong(atlasUser.get("ATLAS_USER_TIMESTAMP").orElse("0"));
    }

  }

  /**
   * Covers null code, compilation errors and failures while the script runs.
   */
  public static class GroovyScriptException extends CleanupDecisionException{

    public GroovyScriptException(Throwable cause) {
      super(cause);
    }

    public GroovyScriptException(String s) {
      super(s);
    }

  }

}
