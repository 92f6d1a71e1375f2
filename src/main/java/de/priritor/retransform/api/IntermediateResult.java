package de.priritor.retransform.api;

import de.priritor.commons.data.StructuredData;
import de.priritor.retransform.impl.IntermediateResultImpl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The intermediate Result of a Transformation. Contains multiple attributes. The transformation consists of multiple
 * steps, so after each step, an intermediate result exists.<br/>
 * A Transformation works by selecting
 * some of the attributes and then adding, modifying, removing attributes until the result fits a certain schema. So
 * at the end, there should only remain one attribute.
 *
 */
public interface IntermediateResult {
    /**
     * Is true if this attribute should not be added to the result.
     */
    public boolean isDrop();

    /**
     * You can mark this result to be dropped. (Not added to the result)
     * @param drop - true | false
     */
    public void setDrop( boolean drop );

    /**
     * If result is not dropped, this method provides the first result for V1.
     */
    @Nullable
    public String getFirst( @Nonnull String key );

    /**
     * If result is not dropped, this method provides the full list of results V2.
     */
    @Nonnull
    public List<String> get( @Nonnull String key );

    /**
     * Sets specified attributes to values (single attribute name, multiple values).
     * @param name name of attribute
     * @param values set of values
     */
    public void set( @Nonnull String name, List<String> values );

    /**
     * Sets specified attributes to values (single attribute name, single value).
     * @param name name of attribute
     * @param value value
     */
    public void setSingle( @Nonnull String name, String value );

    /**
     * Add specified attribute (single attribute name, multiple values).
     * @param name name of attribute
     * @param values set of values
     */
    public void add( @Nonnull String name, List<String> values );

    /**
     * Add value to specified attribute (single attribute name, single value).
     * @param name name of attribute
     * @param value value
     */
    public void add( @Nonnull String name, String value );

    /**
     * Remove attribute
     * @param name name of attribute
     */
    public void remove( @Nonnull String name );

    /**
     * Provides the attribute values as single or multiple results.
     * @param field
     */
    @Nullable
    public List<String> getResult( @Nonnull String field );

    /**
     * The set of attribute names in the intermediate Result.
     */
    @Nonnull
    public Set<String> keySet();

    /**
     * The input data the attributes are read from, or null if the result was made from an attribute map.
     */
    @Nullable
    public StructuredData getData();

    /**
     * The key below which expressions without a top-level key are read (e.g. "con"), or null.
     */
    @Nullable
    public String getDefaultTopLevelKey();

    // -------------------------------------------------------------------------

    public static IntermediateResult create( Map<String, List<String>> attributeMap ) {
        // The only factory for intermediate results; every chain run starts from the attribute map
        // handed in here.
        return new IntermediateResultImpl( attributeMap );
    }

    /**
     * An intermediate result over input data: without expressions its attributes are the top-level entries of the
     * data; with expressions an attribute name is a path expression, read when it is first asked for.
     */
    public static IntermediateResult create( StructuredData data, boolean handleValuesAsExpressions, String defaultTopLevelKey ) {
        return new IntermediateResultImpl( data, handleValuesAsExpressions, defaultTopLevelKey );
    }
}
