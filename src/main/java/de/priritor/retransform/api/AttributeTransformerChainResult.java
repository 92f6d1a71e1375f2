package de.priritor.retransform.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.retransform.impl.ImmutableAttributeTransformerChainResult;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The result of the transformation. If {@link #isDrop()} is set, this means that the attribute should be dropped and
 * not added to the result. Else, the following info-methods can be accessed:
 * <ul>
 * <li>v1 methods return a flattened result (only the first value of the list)
 * <li>v2 methods return the full list of results.
 * </ul>
 * This {@link AttributeTransformerChainResult} also contains a list of {@link TransformerProtocol}s which can be used
 * for debugging.
 *
 */
public interface AttributeTransformerChainResult {

    /**
     * Is true if this attribute should not be added to the result.
     */
    public boolean isDrop();

    /**
     * If result is not dropped, this method provides the first result for V1.
     */
    @Nullable
    public String getFirst();

    /**
     * If result is not dropped, this method provides the full list of results V2.
     */
    @Nullable
    public List<String> getList();

    /**
     * Time that the transformation took in millis.
     */
    public long getDuration();

    /**
     * Information on what happened in each step of the {@link AttributeTransformerChain}.
     * This information can be used to debug the chain.
     */
    public List<TransformerProtocol> getTransformerProtocols();

    /**
     * The name of the Attribute which was transformed and is the name of the result
     */
    public String getAttributeName();

    /**
     * The initial values of the Attributes which were transformed.
     */
    public Map<String, List<String>> getInitial();

    /***
     * Creates a new {@link AttributeTransformerChainResult}
     * @param attributeName The name of the Attribute which was transformed and is the name of the result
     * @param resultList result as list of Strings (V2)
     * @param first first result (V1)
     * @param transformerProtocols Information on what happened in each step of the {@link AttributeTransformerChain}.
     * This information can be used to debug the chain.
     * @param duration Time that the transformation took in millis.
     * @param initial The initial values of the Attributes which were transformed.
     */
    @JsonCreator
    public static AttributeTransformerChainResult create( @JsonProperty( "attributeName" ) String attributeName, @JsonProperty( "list" ) List<String> resultList,
                    @JsonProperty( "first" ) String first,
                    @JsonProperty( "drop" ) boolean drop,
                    @JsonProperty( "transformerProtocols" ) List<TransformerProtocol> transformerProtocols, @JsonProperty( "duration" ) long duration,
                    @JsonProperty( "initial" ) Map<String, List<String>> initial ) {
        // The "first" argument is never passed on, so the V1 value must come from the result list
        // inside the implementation; a JSON "first" that disagrees with "list" is ignored.
        return new ImmutableAttributeTransformerChainResult( attributeName, resultList, drop, transformerProtocols, duration, initial );
    }
}
