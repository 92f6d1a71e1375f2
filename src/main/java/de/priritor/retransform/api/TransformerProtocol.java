package de.priritor.retransform.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.retransform.impl.TransformerProtocolImpl;

import java.util.List;

/**
 * Each Transformer can create a list of {@link Modification}. The list of modifications can be used for better transparency.
 * Basically the transformation-History can be tracked with the list of modifications.
 */
public interface TransformerProtocol {
    /**
     * The type of the Transformer (e.g. ToLowerCaseTransformer).
     */
    public String getTransformerType();

    /**
     * The List of Modifications which the Transformer produced. A modification is something like "SET,attrName,value" or "REMOVE,attrName"
     * @see {@link Modification}
     */
    public List<Modification> getModifications();

    /**
     * Add a {@link Modification} to this protocol. The protocol is basically just a List of those modifications. There are
     * some methods that make it easier to add  {@link Modification}s than passing them as objects.
     * @param modification a {@link Modification}
     */
    public void add( Modification modification );

    /**
     * Time the transformer took for that transformation in millis.
     * @return time the transformer took for that transformation in millis.
     */
    public long getDuration();

    /**
     *  Set Time the transformer took for that transformation in millis.
     *  @param duration time the transformer took for that transformation in millis.
     */
    public void setDuration( long duration );

    /***
     * Creates a new {@link TransformerProtocol} from existing data
     * @param transformerType the type of the Transformer, see {@link #getTransformerType}
     * @param modifications the List of Modifications which the Transformer produced, see {@link #getModifications}
     * @param duration time that the Transformer took to transform
     */
    @JsonCreator
    public static TransformerProtocol create( @JsonProperty( "transformerType" ) String transformerType, @JsonProperty( "modifications" ) List<Modification> modifications,
                                              @JsonProperty( "duration" ) long duration ) {
        // Duration is a primitive here, so a JSON protocol without "duration" reads as 0.
        return new TransformerProtocolImpl( transformerType, modifications, duration );
    }
}
