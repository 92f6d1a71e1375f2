package de.priritor.retransform.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.retransform.impl.ImmutableModification;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Describes a modification to an Attribute. The modification can be
 * <ul>
 * <li>ADD: Additional values to an attribute
 * <li>REMOVE: Remove the attribute
 * <li>SET: Set new values for an attribute (old ones are removed)
 * </ul>
 *
 */
public interface Modification {
    /**
     * ADD appends to existing values, SET replaces them, and REMOVE carries no values.
     */
    public static enum Type {
            ADD, REMOVE, SET
    }

    public Type getType();

    public String getKey();

    public List<String> getValues();

    /***
     * creates a new ADD Modification, see {@link #Modification}
     * @param key the attribute
     * @param value the new value which should be added
     */
    public static Modification add( String key, String value ) {
        // Wraps the single value in an immutable one-element list, so a null value becomes a list
        // holding null, not an empty list.
        return add( key, Collections.singletonList( value ) );
    }

    /***
     * creates a new ADD Modification, see {@link #Modification}
     * @param key the attribute
     * @param values the new values which should be added
     */
    public static Modification add( String key, List<String> values ) {
        return new ImmutableModification( Type.ADD, key, values );
    }

    /***
     * creates a new REMOVE Modification, see {@link #Modification}
     * @param key the attribute
     */
    public static Modification remove( String key ) {
        // REMOVE always gets an empty list, never null, so readers can iterate the values without
        // checking.
        return new ImmutableModification( Type.REMOVE, key, Collections.emptyList() );
    }

    /***
     * creates a new SET Modification, see {@link #Modification}
     * @param key the attribute
     * @param value the new value which should be set
     */
    public static Modification set( String key, String value ) {
        return set( key, Collections.singletonList( value ) );
    }

    /***
     * creates a new SET Modification, see {@link #Modification}
     * @param key the attribute
     * @param values the new values which should be set (old ones will be removed)
     */
    public static Modification set( String key, List<String> values ) {
        return new ImmutableModification( Type.SET, key, values );
    }

    /**
     * Used for JSON; unlike the typed factories, values may be null here and the type is taken as
     * given.
     */
    @JsonCreator
    public static Modification create( @JsonProperty( "type" ) Type type, @JsonProperty( "key" ) String key, @JsonProperty( "values" ) @Nullable List<String> values ) {
        return new ImmutableModification( type, key, values );
    }
}
