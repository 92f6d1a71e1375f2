package de.priritor.retransform.config;

import de.priritor.revalidate.api.Validatable;
import de.priritor.revalidate.api.ValidationResult;

/**
 * All three parts default to fresh objects, so validate never sees null parts unless a caller sets
 * them to null.
 */
public class AttributeTransformationConfig implements Validatable {
    /***
     * Creates a new simple {@link AttributeTransformationConfig} from a source Key.
     * @param fieldName the source Key
     * @return a new simple {@link AttributeTransformationConfig}
     */
    public static AttributeTransformationConfig simple( String fieldName ) {
        // The target stays at its default of type NONE, so translating this alone falls into the
        // UNKNOWN branch of the map-level translate.
        AttributeTransformationConfig ret = new AttributeTransformationConfig();
        Source source = new Source();
        ret.source = source;
        source.type = Source.Type.SINGLE;
        source.key = fieldName;
        return ret;
    }

    /***
     * Creates a new simple unmapped {@link AttributeTransformationConfig}.
     * This should be a field which is either unmapped (source not already set) or a field that is extracted
     * from a FieldCombiner.
     * @return a new simple {@link AttributeTransformationConfig}
     */
    public static AttributeTransformationConfig simple() {
        AttributeTransformationConfig ret = new AttributeTransformationConfig();
        Source source = new Source();
        ret.source = source;
        // An UNMAPPED source needs no key and is skipped both when validating and when
        // translating.
        source.type = Source.Type.UNMAPPED;
        return ret;
    }

    /***
     * Creates a new {@link AttributeTransformationConfig} with the source type set to {@link de.priritor.retransform.config.Source.Type#FIELD_COMBINER}
     * @return a new {@link AttributeTransformationConfig}
     * @param fieldCombinerExpression
     */
    public static AttributeTransformationConfig fieldCombiner( String fieldCombinerExpression ) {
        AttributeTransformationConfig ret = new AttributeTransformationConfig();
        Source source = new Source();
        ret.source = source;
        source.type = Source.Type.FIELD_COMBINER;
        source.fieldCombinerExpression = fieldCombinerExpression;
        return ret;
    }

    /***
     * Creates a new simple {@link AttributeTransformationConfig}.
     * @param fieldName the source key
     * @param type the target type
     * @param targetAttribute the target attribute name
     * @return a new {@link AttributeTransformationConfig}
     */
    public static AttributeTransformationConfig simple( String fieldName, Target.Type type, String targetAttribute ) {
        // Builds on the single-key factory and only replaces the default target.
        AttributeTransformationConfig cfg = AttributeTransformationConfig.simple( fieldName );
        Target target = new Target();
        target.type = type;
        target.name = targetAttribute;
        cfg.target = target;
        return cfg;
    }

    /***
     * Creates a new simple unmapped {@link AttributeTransformationConfig}.
     * This should be a field which is either unmapped (source not already set) or a field that is extracted
     * from a FieldCombiner.
     * @param type the target type
     * @param targetAttribute the target attribute name
     * @return {@link AttributeTransformationConfig}, see {@link #simple()}
     */
    public static AttributeTransformationConfig simple( Target.Type type, String targetAttribute ) {
        // Source stays UNMAPPED, so the translator yields no chain for it even though a target is
        // named.
        AttributeTransformationConfig cfg = AttributeTransformationConfig.simple();
        Target target = new Target();
        target.type = type;
        target.name = targetAttribute;
        cfg.target = target;
        return cfg;
    }

    /***
     * Creates a new {@link AttributeTransformationConfig} with the source type set to {@link de.priritor.retransform.config.Source.Type#FIELD_COMBINER} 
     * @param fieldCombinerExpression
     * @param type
     * @param targetAttribute
     * @return {@link AttributeTransformationConfig}, see {@link #fieldCombiner(String)}
     */
    public static AttributeTransformationConfig fieldCombiner( String fieldCombinerExpression, Target.Type type, String targetAttribute ) {
        AttributeTransformationConfig cfg = AttributeTransformationConfig.fieldCombiner( fieldCombinerExpression );
        Target target = new Target();
        target.type = type;
        target.name = targetAttribute;
        cfg.target = target;
        return cfg;
    }

    /**
     * Fields are public and assigned directly by the factories and by deserialization.
     */
    public Target target = new Target();
    public Source source = new Source();
    public Transformations transformations = new Transformations();

    @Override
    public ValidationResult validate() {
        ValidationResult result = ValidationResult.create();
        // Errors from each part are nested under its field name, so their paths show which part
        // failed.
        result.add( "target", target.validate() );
        result.add( "source", source.validate() );
        result.add( "transformations", transformations.validate() );
        return result;
    }
}
