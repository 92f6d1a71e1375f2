package de.priritor.retransform.config;

import de.priritor.commons.validate.api.Validatable;
import de.priritor.commons.validate.api.ValidationResult;

import java.util.Objects;

/**
 * All three parts default to fresh objects, so validate never sees null parts unless a caller sets
 * them to null.
 */
public class AttributeTransformationConfig implements Validatable {

    public AttributeTransformationConfig() {
    }

    public AttributeTransformationConfig( Source source, Target target ) {
        this( source, target, null, false, false );
    }

    /**
     * @param readOnly the admin UI does not let the mapping be changed
     * @param required the admin UI does not let the mapping be removed
     */
    public AttributeTransformationConfig( Source source, Target target, boolean readOnly, boolean required ) {
        this( source, target, null, readOnly, required );
    }

    /**
     * A null part stays at its default.
     */
    public AttributeTransformationConfig( Source source, Target target, Transformations transformations, boolean readOnly, boolean required ) {
        if ( source != null ) {
            this.source = source;
        }
        if ( target != null ) {
            this.target = target;
        }
        if ( transformations != null ) {
            this.transformations = transformations;
        }
        this.readOnly = readOnly;
        this.required = required;
    }

    /***
     * Creates a new {@link AttributeTransformationConfig} with a single source key and no target.
     * @param fieldName the source key
     */
    public static AttributeTransformationConfig create( String fieldName ) {
        return new AttributeTransformationConfig( Source.createSingle( fieldName ), new Target() );
    }

    /***
     * Creates a new {@link AttributeTransformationConfig} with a single source key.
     * @param fieldName the source key
     * @param type the target type
     * @param targetAttribute the target attribute name
     */
    public static AttributeTransformationConfig create( String fieldName, Target.Type type, String targetAttribute ) {
        return new AttributeTransformationConfig( Source.createSingle( fieldName ), new Target( type, targetAttribute ) );
    }

    public static AttributeTransformationConfig createRequired( Source source, Target target ) {
        return new AttributeTransformationConfig( source, target, false, true );
    }

    /***
     * Creates a new required {@link AttributeTransformationConfig} whose source is not mapped yet.
     */
    public static AttributeTransformationConfig createRequired( Target target ) {
        return createRequired( Source.createUnmapped(), target );
    }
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
    public boolean readOnly = false;
    public boolean required = false;

    public Target getTarget() {
        return target;
    }

    public Source getSource() {
        return source;
    }

    public Transformations getTransformations() {
        return transformations;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isRequired() {
        return required;
    }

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

    /**
     * Compares the mapping (source, target and transformations) only, so a preset matches a config whatever its
     * read-only and required flags are.
     */
    @Override
    public boolean equals( Object o ) {
        if ( this == o )
            return true;
        if ( o == null || getClass() != o.getClass() )
            return false;
        AttributeTransformationConfig that = (AttributeTransformationConfig) o;
        return Objects.equals( target, that.target )
               && Objects.equals( source, that.source )
               && Objects.equals( transformations, that.transformations );
    }

    @Override
    public int hashCode() {
        return Objects.hash( target, source, transformations );
    }
}
