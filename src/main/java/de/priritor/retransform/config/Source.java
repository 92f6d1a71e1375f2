/*
 * Describes where a target attribute's value comes from. The type picks which one of the public
 * fields is used, and the fields of other types are ignored. The translator switches on the type
 * to build a chain from the matching field. validate checks only the field that the type needs,
 * and builds a throwaway transformer for FIELD_COMBINER and GROOVY to check their text. equals
 * compares every field.
 */
package de.priritor.retransform.config;

import de.priritor.commons.validate.api.Validatable;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.AttributeTransformerChain;
import de.priritor.retransform.impl.Utils;
import de.priritor.retransform.impl.transformers.fieldcombine.FieldCombineTransformer;
import de.priritor.retransform.impl.transformers.groovy.GroovyTransformer;

import java.util.List;
import java.util.Objects;

public class Source implements Validatable {
    public static enum Type {
            SINGLE, FIRST, FIELD_COMBINER, RETRANSFORM, GROOVY, UNMAPPED
    }

    /**
     * May be null in the object; validate reports that as an error instead of throwing.
     */
    public Type type;

    // for SINGLE
    public String key;

    // for FIELD_COMBINER
    public String fieldCombinerExpression;

    // for RETRANSFORM
    public AttributeTransformerChain transformerChain;

    // for GROOVY
    public String groovyCode;

    // for FIRST
    public List<String> fields;

    /**
     * The value of one attribute: its name, or a path expression when values are handled as expressions.
     */
    public static Source createSingle( String key ) {
        Source source = new Source();
        source.type = Type.SINGLE;
        source.key = key;
        return source;
    }

    /**
     * The value a Groovy script returns, see {@link GroovyTransformer}.
     */
    public static Source createGroovy( String groovyCode ) {
        Source source = new Source();
        source.type = Type.GROOVY;
        source.groovyCode = groovyCode;
        return source;
    }

    /**
     * No source: the target is not mapped.
     */
    public static Source createUnmapped() {
        Source source = new Source();
        source.type = Type.UNMAPPED;
        return source;
    }

    /**
     * Attributes combined into one value, e.g. "{firstName} {lastName}".
     */
    public static Source createFieldCombiner( String fieldCombinerExpression ) {
        Source source = new Source();
        source.type = Type.FIELD_COMBINER;
        source.fieldCombinerExpression = fieldCombinerExpression;
        return source;
    }

    public Type getType() {
        return type;
    }

    @Override
    public ValidationResult validate() {
        ValidationResult result = ValidationResult.create();
        if ( type == null ) {
            result.add( "type", "Type must be set" );
        } else {
            if ( type == Type.UNMAPPED ) {
                // UNMAPPED needs no field, so validation ends here with no errors.
                return result;
            }
            if ( type == Type.SINGLE ) {
                if ( Utils.nullOrEmpty( key ) ) {
                    result.add( "key", "Key must be set" );
                }
            }
            if ( type == Type.FIRST ) {
                if ( fields == null || fields.isEmpty() ) {
                    result.add( "fields", "Fields must be set" );
                }
            }
            if ( type == Type.FIELD_COMBINER ) {
                if ( Utils.nullOrEmpty( fieldCombinerExpression ) ) {
                    result.add( "fieldCombinerExpression", "fieldCombinerExpression must be set if type is " + Type.FIELD_COMBINER );
                } else {
                    // The result name "test" is only needed to build the transformer; the
                    // transformer's own validation of the expression is nested under
                    // fieldCombinerExpression.
                    final FieldCombineTransformer test = new FieldCombineTransformer( fieldCombinerExpression, "test" );
                    result.add( "fieldCombinerExpression", test.validate() );
                }
            }
            if ( type == Type.RETRANSFORM ) {
                if ( transformerChain == null ) {
                    result.add( "transformerChain", "transformerChain must be set if type is " + Type.RETRANSFORM );
                } else {
                    result.add( "transformerChain", transformerChain.validate() );
                }
            }
            if ( type == Type.GROOVY ) {
                if ( Utils.nullOrEmpty( groovyCode ) ) {
                    result.add( "groovyCode", "Groovy code must be set" );
                } else {
                    // Built from the code alone; its validation of the script is nested under
                    // groovyCode.
                    GroovyTransformer groovyTransformer = new GroovyTransformer( groovyCode );
                    result.add( "groovyCode", groovyTransformer.validate() );
                }
            }
        }
        return result;
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o )
            return true;
        if ( o == null || getClass() != o.getClass() )
            return false;
        Source source = (Source) o;
        // The chain of a RETRANSFORM source is compared by identity only.
        return type == source.type
               && Objects.equals( key, source.key )
               && Objects.equals( fieldCombinerExpression, source.fieldCombinerExpression )
               && Objects.equals( transformerChain, source.transformerChain )
               && Objects.equals( groovyCode, source.groovyCode )
               && Objects.equals( fields, source.fields );
    }

    @Override
    public int hashCode() {
        // transformerChain is left out of the hash. Sources that are equal still get equal hashes,
        // because equals compares the chain too.
        return Objects.hash( type, key, fieldCombinerExpression, groovyCode, fields );
    }
}
