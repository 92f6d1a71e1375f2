/*
 * Turns attribute mapping configs into runnable transformer chains, keyed by the name of the
 * target attribute. The with-methods set shared state on the instance. translate() then walks the
 * configs in translateChains and computes each target name. For each config, translateConfig picks
 * a source-specific builder, appends the config's own steps from addTransformations, then adds the
 * drop, whitelist, blacklist and constant stages looked up under that target name. A
 * TransformerCreationFailedException while building becomes an InvalidAttributeTransformerChain
 * instead of escaping, so one bad config does not stop the others. The static translate overloads
 * run translateConfig on a fresh instance and see the default of every setting they don't pass in.
 */
package de.priritor.retransform.config;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.AttributeTransformerChain;
import de.priritor.retransform.impl.AttributeTransformerChainBuilder;
import de.priritor.retransform.impl.InvalidAttributeTransformerChain;
import de.priritor.retransform.impl.transformers.AddConstantTransformer;
import de.priritor.retransform.impl.transformers.DropIfNoneMatchesTransformer;
import de.priritor.retransform.impl.transformers.FilterTransformer;
import de.priritor.retransform.impl.transformers.SelectFieldsTransformer;
import de.priritor.retransform.impl.transformers.SelectFirstPresentTransformer;
import de.priritor.retransform.impl.transformers.SplitTransformer;
import de.priritor.retransform.impl.transformers.ToLowerCaseTransformer;
import de.priritor.retransform.impl.transformers.fieldcombine.FieldCombineTransformer;
import de.priritor.retransform.impl.transformers.groovy.GroovyTransformer;
import de.priritor.retransform.impl.transformers.regex.RegexAndReplaceTransformer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Translates {@link AttributeTransformationConfig}s into {@link AttributeTransformer}s, one per target attribute:
 * {@code new AttributeTransformationConfigTranslator(configs).withProfilePrefix(..)...translate()}. The static
 * translate methods are the older entry points.
 */
public class AttributeTransformationConfigTranslator {
    /**
     * Attribute name under which a FIELD_COMBINER chain writes its combined value; the later steps
     * of that chain and the chain's own attribute name use this same name.
     */
    private static final String DEFAULT_COMBINATION_KEY = "combined";
    /**
     * The same for FIRST sources: SelectFirstPresentTransformer writes its value under this name,
     * and the following steps read it from there.
     */
    private static final String DEFAULT_SELECTION_KEY = "selected";

    /**
     * Kept by reference; only translateChains reads it, so the static per-config overloads ignore
     * whatever list they construct the translator with.
     */
    private final List<AttributeTransformationConfig> frontendConfigs;
    /**
     * Empty by default, so a PROFILE target keeps its plain name unless a prefix is set.
     */
    private String profilePrefix = "";
    /**
     * Stays null unless set, and is handed to every chain builder in translateConfig.
     */
    private String defaultTopLevelKey;
    /**
     * This and the three maps below are keyed by the computed target name, including any profile
     * prefix. They start empty rather than null, so translateChains can call get on them without a
     * null check.
     */
    private Map<String, List<String>> dropWithoutMatch = Collections.emptyMap();
    private Map<String, List<String>> whitelists = Collections.emptyMap();
    private Map<String, List<String>> blacklists = Collections.emptyMap();
    private Map<String, List<String>> constantValues = Collections.emptyMap();
    /**
     * False by default; set on every chain builder in translateConfig, including the builder taken
     * from a RETRANSFORM chain.
     */
    private boolean handleValuesAsExpressions;
    /**
     * Only read when a GROOVY source is translated; may stay null.
     */
    private AtlasUserAdapter atlasUserAdapter;

    public AttributeTransformationConfigTranslator( List<AttributeTransformationConfig> frontendConfigs ) {
        this.frontendConfigs = frontendConfigs;
    }

    /**
     * Put in front of the names of PROFILE targets, e.g. "JIRA.PROP." (none by default).
     */
    public AttributeTransformationConfigTranslator withProfilePrefix( String profilePrefix ) {
        this.profilePrefix = profilePrefix;
        return this;
    }

    /**
     * With expressions, an expression whose first name is no top-level key of the input is read below this key (e.g.
     * "con").
     */
    public AttributeTransformationConfigTranslator withDefaultTopLevelKey( String defaultTopLevelKey ) {
        this.defaultTopLevelKey = defaultTopLevelKey;
        return this;
    }

    /**
     * Per target name: the user is dropped if none of its values matches one of these regular expressions.
     */
    public AttributeTransformationConfigTranslator withDropAllIfValuesDontMatchAnyOfThese( Map<String, List<String>> dropWithoutMatch ) {
        // A null map is replaced by an empty one, the same as in the other map setters below, so
        // lookups never meet null.
        this.dropWithoutMatch = dropWithoutMatch == null ? Collections.emptyMap() : dropWithoutMatch;
        return this;
    }

    /**
     * Per target name: only values matching one of these regular expressions are kept.
     */
    public AttributeTransformationConfigTranslator withRemoveValuesNotMatchingAnyOfThese( Map<String, List<String>> whitelists ) {
        this.whitelists = whitelists == null ? Collections.emptyMap() : whitelists;
        return this;
    }

    /**
     * Per target name: values matching one of these regular expressions are removed.
     */
    public AttributeTransformationConfigTranslator withRemoveValuesMatchingAnyOfThese( Map<String, List<String>> blacklists ) {
        this.blacklists = blacklists == null ? Collections.emptyMap() : blacklists;
        return this;
    }

    /**
     * Per target name: values always added; a target without a config gets a transformer of its own.
     */
    public AttributeTransformationConfigTranslator withAddTheseStaticValues( Map<String, List<String>> constantValues ) {
        this.constantValues = constantValues == null ? Collections.emptyMap() : constantValues;
        return this;
    }

    /**
     * false: source keys are names of top-level entries of the input; true: they are path expressions over the
     * input (see {@link de.priritor.commons.data.StructuredData#find(String)}).
     */
    public AttributeTransformationConfigTranslator withHandleValuesAsExpressions( boolean handleValuesAsExpressions ) {
        this.handleValuesAsExpressions = handleValuesAsExpressions;
        return this;
    }

    /**
     * Given to Groovy sources as {@code atlasUserAdapter}.
     */
    public AttributeTransformationConfigTranslator withAtlasUserAdapter( AtlasUserAdapter atlasUserAdapter ) {
        this.atlasUserAdapter = atlasUserAdapter;
        return this;
    }

    /***
     * Translates the configs to a {@link Map} of "attribute name" to "{@link AttributeTransformer}".
     */
    public Map<String, AttributeTransformer> translate() {
        // Copied into a fresh HashMap because a Map of AttributeTransformerChain values cannot be
        // returned as a Map of AttributeTransformer values directly; Java generics are invariant.
        return new HashMap<>( translateChains() );
    }

    /***
     * Translates one config (its target is not looked at) without drop, filter and constant stages.
     * @return the transformer, or null if the source is UNMAPPED
     */
    @Nullable
    public static AttributeTransformer translate( AttributeTransformationConfig attributeTransformationConfig, boolean handleValuesAsExpressions,
                                                  @Nullable AtlasUserAdapter atlasUserAdapter ) {
        // Calls translateConfig directly, so the target type, the profile prefix and all
        // per-target maps play no part; the default top-level key stays null.
        return new AttributeTransformationConfigTranslator( Collections.singletonList( attributeTransformationConfig ) )
                        .withHandleValuesAsExpressions( handleValuesAsExpressions ).withAtlasUserAdapter( atlasUserAdapter )
                        .translateConfig( attributeTransformationConfig, null, null, null, null );
    }

    /***
     * Translate an array of frontendConfigs to a {@link Map} of "attribute name" to "{@link AttributeTransformerChain}".
     * For each of the Source Attributes (first Parameter), there can be multiple {@link AttributeTransformerChain}s.
     * @param frontendConfigs
     * @param profilePrefix
     * @param dropWithoutMatch
     * @param whitelists
     * @param blacklists
     * @return
     */
    public static Map<String, AttributeTransformerChain> translate( List<AttributeTransformationConfig> frontendConfigs, String profilePrefix,
                                                                    @Nonnull Map<String, List<String>> dropWithoutMatch, @Nonnull Map<String, List<String>> whitelists,
                                                                    @Nonnull Map<String, List<String>> blacklists,
                                                                    @Nonnull Map<String, List<String>> constantValues ) {
        // The chains are built with expressions off, no default top-level key and no adapter,
        // because those setters are not called here.
        return new AttributeTransformationConfigTranslator( frontendConfigs ).withProfilePrefix( profilePrefix )
                        .withDropAllIfValuesDontMatchAnyOfThese( dropWithoutMatch ).withRemoveValuesNotMatchingAnyOfThese( whitelists )
                        .withRemoveValuesMatchingAnyOfThese( blacklists ).withAddTheseStaticValues( constantValues ).translateChains();
    }

    private Map<String, AttributeTransformerChain> translateChains() {
        // Keyed by the computed target name; a later config with the same target name replaces the
        // chain of an earlier one.
        Map<String, AttributeTransformerChain> transformerMap = new HashMap<>();
        for ( AttributeTransformationConfig frontend : frontendConfigs ) {
            String targetName;
            // Example: a PROFILE target "department" with prefix "JIRA.PROP." gives
            // "JIRA.PROP.department". That full name is the key looked up in the drop, whitelist,
            // blacklist and constant maps. NONE takes the default branch.
            switch ( frontend.target.type ) {
            case CROWD:
            case SYSTEM:
                targetName = frontend.target.name;
                break;
            case PROFILE:
                targetName = profilePrefix + frontend.target.name;
                break;
            default:
                targetName = "UNKNOWN." + frontend.target.name;
                break;
            }
            // Every name from the default branch starts with "UNKNOWN", so such a target gets an
            // invalid chain carrying its type in the message and is not translated.
            if ( targetName.startsWith( "UNKNOWN" ) ) {
                transformerMap.put( targetName, new InvalidAttributeTransformerChain( "Invalid target type " + frontend.target.type ) );
                continue;
            }
            AttributeTransformerChain attributeTransformerChain = translateConfig( frontend, dropWithoutMatch.get( targetName ), whitelists.get( targetName ), blacklists.get( targetName ),
                                                                                   constantValues.get( targetName ) );
            // Null means an UNMAPPED source; nothing is stored, so the constant loop below can
            // still give that target a chain.
            if ( attributeTransformerChain != null ) {
                transformerMap.put( targetName, attributeTransformerChain );
            }
        }
        // A target with constant values but no entry yet, whether it had no config or an UNMAPPED
        // one, gets a chain that only adds the constants. Example: constants {"JIRA.PROP.team":
        // ["a"]} with no matching config yield a chain named "constant" that adds "a". Targets
        // holding an invalid chain already have an entry and are skipped.
        for ( Map.Entry<String, List<String>> constant : constantValues.entrySet() ) {
            if ( !transformerMap.containsKey( constant.getKey() ) ) {
                // The chain's attribute name and the transformer's attribute are both "constant",
                // so the result is read from the same name the values are added to.
                AttributeTransformerChain chain = AttributeTransformerChain.builder().attributeName( "constant" )
                                .add( new AddConstantTransformer( "constant", constant.getValue() ) ).build();
                transformerMap.put( constant.getKey(), chain );
            }
        }
        return transformerMap;
    }

    /***
     * Translate an {@link AttributeTransformationConfig} a {@link AttributeTransformerChain} which can be instantiated and run.
     * @param attributeTransformationConfig the {@link AttributeTransformationConfig} input
     * @return an {@link AttributeTransformerChain}
     */
    public static AttributeTransformerChain translate( AttributeTransformationConfig attributeTransformationConfig ) {
        // Runs with no drop, filter or constant stage.
        return translate( attributeTransformationConfig, null, null, null, null );
    }

    /***
     * Translate an {@link AttributeTransformationConfig} a {@link AttributeTransformerChain} which can be instantiated and run.
     * @param attributeTransformationConfig the {@link AttributeTransformationConfig} input
     * @param dropIfNoneMatches values used to construct a {@link DropIfNoneMatchesTransformer}
     * @param whitelist values used to construct an including {@link FilterTransformer}
     * @param blacklist values used to construct an excluding {@link FilterTransformer}
     * @param constantValues values used to construct an {@link AddConstantTransformer}
     * @return an {@link AttributeTransformerChain}
     */
    @Nullable
    public static AttributeTransformerChain translate( @Nonnull AttributeTransformationConfig attributeTransformationConfig,
                                                       @Nullable List<String> dropIfNoneMatches, @Nullable List<String> whitelist,
                                                       @Nullable List<String> blacklist, @Nullable List<String> constantValues  ) {
        // A translator over an empty list, so expressions are off, and the default top-level key
        // and adapter are null.
        return new AttributeTransformationConfigTranslator( Collections.emptyList() )
                        .translateConfig( attributeTransformationConfig, dropIfNoneMatches, whitelist, blacklist, constantValues );
    }

    /**
     * Returns null only for UNMAPPED. A TransformerCreationFailedException from the source
     * builders comes back as an InvalidAttributeTransformerChain.
     */
    @Nullable
    private AttributeTransformerChain translateConfig( @Nonnull AttributeTransformationConfig attributeTransformationConfig,
                                                       @Nullable List<String> dropIfNoneMatches, @Nullable List<String> whitelist,
                                                       @Nullable List<String> blacklist, @Nullable List<String> constantValues  ) {
        try {
            AttributeTransformerChainBuilder chainBuilder;
            // Only SINGLE, FIRST and FIELD_COMBINER go through addTransformations. For RETRANSFORM
            // and GROOVY, the split, lowercase, regex and constant settings of the config are not
            // applied.
            switch ( attributeTransformationConfig.source.type ) {
            case SINGLE:
                chainBuilder = createSingleAttributeTransformerChain( attributeTransformationConfig );
                break;
            case FIRST:
                chainBuilder = createFirstPresentTransformerChain( attributeTransformationConfig );
                break;
            case FIELD_COMBINER:
                chainBuilder = createFieldCombinerAttributeTransformerChain( attributeTransformationConfig );
                break;
            case RETRANSFORM:
                chainBuilder = createFromJson( attributeTransformationConfig );
                break;
            case GROOVY:
                chainBuilder = createGroovyTransformerChain( attributeTransformationConfig );
                break;
            case UNMAPPED:
                return null;
            default:
                return new InvalidAttributeTransformerChain( "Unexpected source type " + attributeTransformationConfig.source.type );
            }
            // Set after the source builder is chosen, so it applies to a builder taken from a
            // RETRANSFORM chain as well.
            chainBuilder.handleValuesAsExpressions( handleValuesAsExpressions ).defaultTopLevelKey( defaultTopLevelKey );
            // These stages come after the source's own steps and all work on the builder's
            // attribute name. The drop check runs before the filters, so it sees values that the
            // whitelist or blacklist would remove. A null or empty list adds no stage.
            if ( dropIfNoneMatches != null && !dropIfNoneMatches.isEmpty() ) {
                chainBuilder.add( new DropIfNoneMatchesTransformer( chainBuilder.getAttributeName(), dropIfNoneMatches ) );
            }
            if ( whitelist != null && !whitelist.isEmpty() ) {
                chainBuilder.add( new FilterTransformer( chainBuilder.getAttributeName(), whitelist, true ) );
            }
            if ( blacklist != null && !blacklist.isEmpty() ) {
                chainBuilder.add( new FilterTransformer( chainBuilder.getAttributeName(), blacklist, false ) );
            }

            // Constants from the per-target map are added last, so the whitelist and blacklist
            // never remove them.
            if ( constantValues != null && !constantValues.isEmpty() ) {
                chainBuilder.add( new AddConstantTransformer( chainBuilder.getAttributeName(), constantValues ) );
            }

            return chainBuilder.build();
        } catch ( TransformerCreationFailedException e ) {
            // The creation message becomes the message of the invalid chain.
            return new InvalidAttributeTransformerChain( e.getMessage() );
        }
    }

    private static AttributeTransformerChainBuilder createFromJson( AttributeTransformationConfig attributeTransformationConfig )
                    throws TransformerCreationFailedException {
        // translateConfig appends its stages to the builder returned here, not to the chain held
        // in the config.
        if ( attributeTransformationConfig.source.transformerChain != null ) {
            return attributeTransformationConfig.source.transformerChain.toBuilder();
        }
        throw new TransformerCreationFailedException( "retransformJson must not be null or empty" );
    }

    private AttributeTransformerChainBuilder createGroovyTransformerChain( AttributeTransformationConfig attributeTransformationConfig )
                    throws TransformerCreationFailedException {
        String groovyCode = attributeTransformationConfig.source.groovyCode;
        // Code that is empty or only whitespace fails here, when the chain is built, rather than
        // when it runs.
        if ( groovyCode == null || groovyCode.trim().isEmpty() ) {
            throw new TransformerCreationFailedException( "groovyCode must be set for a Groovy-transformer" );
        }
        // Results go to "groovyResult", with the transformer's default timeout.
        return AttributeTransformerChain.builder().attributeName( GroovyTransformer.DEFAULT_RESULT_ATTRIBUTE_NAME ).add( new GroovyTransformer( groovyCode, GroovyTransformer.DEFAULT_TIMEOUT, atlasUserAdapter ) );
    }

    private static AttributeTransformerChainBuilder createSingleAttributeTransformerChain( AttributeTransformationConfig attributeTransformationConfig )
                    throws TransformerCreationFailedException {
        // The result name is the source key itself, so the steps from addTransformations modify
        // that attribute in place.
        AttributeTransformerChainBuilder chainBuilder = new AttributeTransformerChainBuilder().attributeName( attributeTransformationConfig.source.key );
        return addTransformations( chainBuilder, attributeTransformationConfig, attributeTransformationConfig.source.key );
    }

    private static AttributeTransformerChainBuilder createFirstPresentTransformerChain( AttributeTransformationConfig attributeTransformationConfig )
                    throws TransformerCreationFailedException {
        // The selected value is stored under "selected", which is also the chain's attribute name
        // and the prevResult that the later steps work on.
        AttributeTransformerChainBuilder chainBuilder = new AttributeTransformerChainBuilder().attributeName( DEFAULT_SELECTION_KEY )
                        .add( new SelectFirstPresentTransformer( attributeTransformationConfig.source.fields, DEFAULT_SELECTION_KEY ) );
        return addTransformations( chainBuilder, attributeTransformationConfig, DEFAULT_SELECTION_KEY );
    }

    private static AttributeTransformerChainBuilder createFieldCombinerAttributeTransformerChain( AttributeTransformationConfig attributeTransformationConfig )
                    throws TransformerCreationFailedException {
        // The combined value is stored under "combined", which is also the chain's attribute name
        // and the prevResult that the later steps work on.
        AttributeTransformerChainBuilder chainBuilder = new AttributeTransformerChainBuilder().attributeName( DEFAULT_COMBINATION_KEY )
                        .add( new FieldCombineTransformer( attributeTransformationConfig.source.fieldCombinerExpression, DEFAULT_COMBINATION_KEY ) );
        return addTransformations( chainBuilder, attributeTransformationConfig, DEFAULT_COMBINATION_KEY );
    }

    private static void addRegexTransformer( String pattern, String value, AttributeTransformerChainBuilder chainBuilder, String resultKey ) {
        chainBuilder.add( new RegexAndReplaceTransformer( Transformations.DropOption.NONE, resultKey, Collections.singletonList( new RegexAndReplacement( pattern, value ) ) ) );
    }

    /**
     * Thrown only inside this class; translateConfig catches it, so it never leaves the
     * translator.
     */
    private static class TransformerCreationFailedException extends Exception {
        public TransformerCreationFailedException( String message ) {
            super( message );
        }
    }

    /**
     * Appends the config's steps in a fixed order: split, lowercase, regex, then constants. Each
     * step works on prevResult, the name the source step wrote to. Each disabled part adds
     * nothing.
     */
    private static AttributeTransformerChainBuilder addTransformations( AttributeTransformerChainBuilder chainBuilder, AttributeTransformationConfig attributeTransformationConfig,
                                                                        String prevResult )
                    throws TransformerCreationFailedException {
        Transformations transformations = attributeTransformationConfig.transformations;
        Transformations.SplitAttribute splitAttribute = transformations.splitAttribute;
        // An enabled split with a null or empty separator aborts the whole chain, and
        // translateConfig turns that into an invalid chain.
        if ( splitAttribute.enabled ) {
            if ( splitAttribute.separator == null || splitAttribute.separator.isEmpty() ) {
                throw new TransformerCreationFailedException( "splitAttribute is not set" );
            }
            // Source and result name are both prevResult, so the split replaces the values in
            // place.
            chainBuilder.add( new SplitTransformer( splitAttribute.separator, prevResult, prevResult ) );
        }

        if ( transformations.toLowerCase ) {
            // ToLowerCaseTransformer is given no attribute name, so a SelectFieldsTransformer
            // naming prevResult is added before it; the two are only ever added as a pair.
            chainBuilder.add( new SelectFieldsTransformer( prevResult ) );
            chainBuilder.add( new ToLowerCaseTransformer() );
        }
        // An enabled regex block with no items adds no step.
        if ( transformations.regexAndReplacement.enabled && !transformations.regexAndReplacement.items.isEmpty() ) {
            chainBuilder.add( new RegexAndReplaceTransformer( transformations.regexAndReplacement.dropOption, prevResult, transformations.regexAndReplacement.items ) );
        }
        // Constants are added after the regex, so they are not replaced.
        if ( transformations.addConstant.enabled && transformations.addConstant.values != null && !transformations.addConstant.values.isEmpty() ) {
            chainBuilder.add( new AddConstantTransformer( prevResult, transformations.addConstant.values ) );
        }
        return chainBuilder;
    }
}
