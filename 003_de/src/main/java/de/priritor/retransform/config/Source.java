package de.priritor.retransform.config;

import de.priritor.retransform.api.AttributeTransformerChain;
import de.priritor.retransform.impl.Utils;
import de.priritor.retransform.impl.transformers.fieldcombine.FieldCombineTransformer;
import de.priritor.retransform.impl.transformers.groovy.GroovyTransformer;
import de.priritor.revalidate.api.Validatable;
import de.priritor.revalidate.api.ValidationResult;

import java.util.List;

public class Source implements Validatable {
    public static enum Type {
            SINGLE, FIRST, FIELD_COMBINER, RETRANSFORM, GROOVY, UNMAPPED
    }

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

    @Override
    public ValidationResult validate() {
        ValidationResult result = ValidationResult.create();
        // A null type is the only error when present; checks for type-specific fields are skipped.
        if ( type == null ) {
            result.add( "type", "Type must be set" );
        } else {
            // UNMAPPED returns early, so any other fields filled in are never checked.
            if ( type == Type.UNMAPPED ) {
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
                    // A throwaway transformer with key "test" is built only so its validation can
                    // check the expression.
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
                    // Built only to validate the code and then discarded.
                    GroovyTransformer groovyTransformer = new GroovyTransformer( groovyCode );
                    result.add( "groovyCode", groovyTransformer.validate() );
                }
            }
        }
        return result;
    }
}
