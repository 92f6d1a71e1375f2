package de.priritor.retransform.impl.transformers.groovy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.IntermediateResult;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.impl.Utils;
import de.priritor.retransform.impl.transformers.AbstractTransformer;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.transform.ThreadInterrupt;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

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
 * <br>the top-level entries of the input data (e.g. {@code con}, {@code saml}), and the entries below its default
 * top-level key on their own (e.g. {@code status} for {@code con.status}), as plain maps, lists and values
 * <br>{@code DROP} - returned by the script, the attribute is dropped
 * <br>{@code atlasUserAdapter} - if one was given
 * <p>
 * A value the script returns (not null) becomes the values of {@code groovyResult}: a list gives one value per element.
 */
public class GroovyTransformer extends AbstractTransformer {
    private static final Logger logger = LoggerFactory.getLogger(GroovyTransformer.class);

    public static final String RESULT_BINDING_ATTRIBUTE = "mapping";
    public static final String DEFAULT_RESULT_ATTRIBUTE_NAME = "groovyResult";
    public static final long DEFAULT_TIMEOUT = 2000;
    /**
     * Returned by a script to drop the attribute.
     */
    public static final Object DROP = new Object() {
        @Override
        public String toString() {
            return "DROP";
        }
    };

    private final String script;
    private final long timeout;
    @JsonIgnore
    private final AtlasUserAdapter atlasUserAdapter;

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
        this(script, timeout == 0 ? DEFAULT_TIMEOUT : timeout, null);
    }

    /**
     * @param atlasUserAdapter given to the script as {@code atlasUserAdapter}, may be null
     */
    public GroovyTransformer(String script, long timeout, @Nullable AtlasUserAdapter atlasUserAdapter) {
        this.script = script;
        this.timeout = timeout;
        this.atlasUserAdapter = atlasUserAdapter;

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
            Binding binding = new Binding(Utils.toVariables(intermediateResult.getData(), intermediateResult.getDefaultTopLevelKey()));
            binding.setProperty("DROP", DROP);
            if (atlasUserAdapter != null) {
                binding.setProperty("atlasUserAdapter", atlasUserAdapter);
            }
            // The script reads and changes the result through the binding variable "mapping".
            binding.setProperty(RESULT_BINDING_ATTRIBUTE, intermediateResult);
            scriptInstance.setBinding(binding);
            // Runs on a thread of its own, so that on a timeout the script can be interrupted: the
            // ThreadInterrupt checks compiled into it then end it.
            final FutureTask<Object> task = new FutureTask<>(scriptInstance::run);
            final Thread thread = new Thread(task, "retransform-groovy");
            thread.setDaemon(true);
            thread.start();
            final Object result;
            try {
                result = task.get(timeout, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                task.cancel(true);
                throw new TransformationFailedException("Executing script took longer than " + timeout + " ms");
            } catch (Exception e) {
                // Wraps an interruption and exceptions thrown by the script alike.
                task.cancel(true);
                throw new TransformationFailedException("Executing script failed", e);
            }
            if (result == DROP) {
                intermediateResult.remove(DEFAULT_RESULT_ATTRIBUTE_NAME);
            } else if (result != null) {
                intermediateResult.set(DEFAULT_RESULT_ATTRIBUTE_NAME, Utils.toStrings(result));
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
    public AbstractTransformer copy() {
        // Builds a fresh instance, which compiles and test-runs the script again.
        return new GroovyTransformer(script, timeout, atlasUserAdapter);
    }

    public String getScript() {
        return script;
    }

    public long getTimeout() {
        return timeout;
    }
}
