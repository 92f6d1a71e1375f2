package de.priritor.retransform.impl.transformers.groovy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.IntermediateResult;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.impl.transformers.AbstractTransformer;
import de.priritor.revalidate.api.ValidationResult;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.transform.ThreadInterrupt;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ASTTransformationCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transforms a raw String using a groovy script
 * <p>
 * The transformation fails if the script needs more than {@code timeout} milliseconds,
 * defaults to 2000 ms
 * <p>
 * {@code script} should be a groovy snippet
 * <p>
 * The script-binding gets populated with the following context-variables:
 * {@code mapping} - be an IntermediateResult
 */
public class GroovyTransformer extends AbstractTransformer {
    private static final Logger logger = LoggerFactory.getLogger(GroovyTransformer.class);

    public static final String RESULT_BINDING_ATTRIBUTE = "mapping";
    public static final String DEFAULT_RESULT_ATTRIBUTE_NAME = "groovyResult";
    public static final long DEFAULT_TIMEOUT = 2000;

    private final String script;
    private final long timeout;

    private String compilationErrorMessage;
    @JsonIgnore
    private Class<GroovyTransformerScript> scriptClass;


    /**
     * Constructs a new Transformer
     *
     * @param script  the script to transform the event
     * @param timeout timeout in milliseconds after which waiting for the script fails
     */
    @JsonCreator
    public GroovyTransformer(@JsonProperty("script") String script, @JsonProperty("timeout") long timeout) {
        this.script = script;
        this.timeout = timeout;

        CompilerConfiguration compilerConfig = new CompilerConfiguration();
        // Compiled scripts extend GroovyTransformerScript, which is what gives them the logger
        // field.
        compilerConfig.setScriptBaseClass("de.priritor.retransform.impl.transformers.groovy.GroovyTransformerScript");
        // ThreadInterrupt puts interrupt checks into the script, so loops can stop once their
        // thread is interrupted.
        ASTTransformationCustomizer astTransformationCustomizer = new ASTTransformationCustomizer(ThreadInterrupt.class);
        compilerConfig.addCompilationCustomizers(astTransformationCustomizer);

        // The loader is closed once compilation is done; the class it produced stays usable
        // afterwards.
        try (GroovyClassLoader groovyClassLoader = new GroovyClassLoader(this.getClass().getClassLoader(),
                compilerConfig)) {
            scriptClass = groovyClassLoader.parseClass(script);
            compilationErrorMessage = null;
        } catch (CompilationFailedException | ClassCastException | IOException e) {
            compilationErrorMessage = e.getMessage();
            scriptClass = null;
        }
        try {
            // Runs the script once against an empty result at construction time. Any failure,
            // including a compile error, is only logged.
            actuallyTransform(IntermediateResult.create(new HashMap<>()));
        } catch (Exception e) {
            logger.warn("Initial Execution threw Exception, this  {}:{} in initial execution",
                    e.getClass().getCanonicalName(), e.getMessage());
        }

    }

    public GroovyTransformer(String script) {
        this(script, DEFAULT_TIMEOUT);
    }

    @Override
    protected void actuallyTransform(IntermediateResult intermediateResult) throws TransformationFailedException {
        if (scriptClass == null) {
            throw new TransformationFailedException("Compiling script failed: " + compilationErrorMessage);
        }

        try {
            // A new instance and binding are made on each call, so no script variables carry over
            // between transformations.
            final GroovyTransformerScript scriptInstance = scriptClass.getDeclaredConstructor().newInstance();
            Binding binding = new Binding();
            // The script reads and changes the result through the binding variable "mapping".
            binding.setProperty(RESULT_BINDING_ATTRIBUTE, intermediateResult);
            scriptInstance.setBinding(binding);
            // Runs on the common pool; a timeout ends only the wait, and the script itself is not
            // cancelled here.
            final CompletableFuture<Void> cf = CompletableFuture.runAsync(scriptInstance::run);
            try {
                cf.get(timeout, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // Wraps a timeout, an interruption and exceptions thrown by the script alike.
                throw new TransformationFailedException("Executing script failed", e);
            }
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new TransformationFailedException("Creating script-instance failed", e);
        }
    }

    @Nonnull
    @Override
    public ValidationResult validate() {
        ValidationResult validationResult = ValidationResult.create();
        if (compilationErrorMessage != null) {
            validationResult.addError(compilationErrorMessage);
        }
        return validationResult;
    }

    @Override
    public AttributeTransformer copy() {
        // Builds a fresh instance, which compiles and test-runs the script again.
        return new GroovyTransformer(script, timeout);
    }

    public String getScript() {
        return script;
    }

    public long getTimeout() {
        return timeout;
    }
}
