package de.priritor.retransform.config;

import de.priritor.commons.validate.api.Validatable;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.impl.Utils;

import java.util.Objects;

public class Target implements Validatable {
    public static enum Type {
            NONE, SYSTEM, PROFILE, CROWD
    }

    /**
     * Defaults to NONE, the only type that does not require a name.
     */
    public Type type = Type.NONE;

    /**
     * which name to save it to in the map
     * is irrelevant if type == NONE
     */
    public String name = null;

    public Target() {
    }

    public Target( Type type, String name ) {
        this.type = type;
        this.name = name;
    }

    public static Target createSystem( String name ) {
        return new Target( Type.SYSTEM, name );
    }

    /**
     * A field of the user's profile in the host product; the translator puts the profile prefix in front of the name.
     */
    public static Target createProfile( String name ) {
        return new Target( Type.PROFILE, name );
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public ValidationResult validate() {
        ValidationResult result = ValidationResult.create();
        if ( type == null ) {
            result.add( "type", "Type must be set" );
        }
        // A null type also needs a name, so it gets a second error.
        if ( type != Type.NONE && Utils.nullOrEmpty( name ) ) {
            result.add( "name", "Name must be set when type is not " + Type.NONE );
        }
        return result;
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o )
            return true;
        if ( o == null || getClass() != o.getClass() )
            return false;
        Target target = (Target) o;
        // Compares type and name only, which matches hashCode.
        return type == target.type
               && Objects.equals( name, target.name );
    }

    @Override
    public int hashCode() {
        return Objects.hash( type, name );
    }
}
