package de.priritor.retransform.impl.transformers.fieldcombine;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.IntermediateResult;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.impl.transformers.AbstractTransformer;

import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Field Combine Transformer, builds an attribute from other attributes, for example:
 * the attribute displayName can be built like this: {@code "displayName" :"{givenName} {surName}" }
 * If the attribute {@code strToCombine} only consists of a Attributename (without {Attr})
 * this attribute gets copied.
 */
public class FieldCombineTransformer extends AbstractTransformer {
  private final String strToCombine;
  private final List<String> fieldCombinerFields;
  private final String resultKey;


  /**
   * Creates a new Field Combine Transformer.
   *
   * @param strToCombine A String containing the attribute-names to combine in curly braces
   * @param resultKey The key to write the combined result-String to
   */
  @JsonCreator
  public FieldCombineTransformer(@JsonProperty("strToCombine") final String strToCombine,
                                 @JsonProperty("resultKey") final String resultKey) {
    this.strToCombine = strToCombine;
    this.resultKey = resultKey;
    // Starts empty so that a null or unparsable strToCombine leaves no fields, which validate()
    // then reports as "No fields to combine".
    List<String> ll = new LinkedList<>();
    try {
      // A string without braces yields a single field, the whole string, so "mail" gives ["mail"]
      // and is later copied as is.
      ll = FieldCombiner.getFieldNames(strToCombine);
    }
    catch (ParseException | NullPointerException e) {
      // Intentionally Left Blank
    }
    // Copies into a fresh list so the list held here never shares state with the parser's result.
    this.fieldCombinerFields = new LinkedList<>(ll);
  }

  @Override
  public AbstractTransformer copy() {
    return new FieldCombineTransformer(strToCombine, resultKey);
  }

  /**
   * Returns the String which should be combined
   * @return String with attribute names wrapped in curly braces (Example: "{Account.firstName} {Account.lastName}")
   */
  public String getStrToCombine() {
    return strToCombine;
  }

  @Override
  protected void actuallyTransform(final IntermediateResult intermediateResult) throws TransformationFailedException {
    try {
      // A ParseException here comes from unbalanced braces such as "{a" or "a}" and is turned into
      // a transformation failure.
      intermediateResult.setSingle(resultKey, FieldCombiner.replaceFields(strToCombine, intermediateResult));
    } catch (ParseException e) {
      throw new TransformationFailedException(e);
    }
  }

  /**
   * Returns the key which should be set after the transformation
   * @return key
   */
  @Nonnull
  public String getResultKey() {
    return resultKey;
  }

  @Nonnull
  @Override
  public ValidationResult validate() {
    final ValidationResult res = ValidationResult.create();
    if (strToCombine == null) {
      res.addError("StringToCombine is null!");
    } else if (strToCombine.isEmpty()) {
      res.addError("StringToCombine is empty!");
    }
    // This check is independent of the null check above, so a null string reports both errors.
    if (fieldCombinerFields.isEmpty()) {
      res.addError("No fields to combine");
    }
    return res;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    FieldCombineTransformer that = (FieldCombineTransformer) o;
    // Only strToCombine takes part, so two transformers writing to different resultKeys compare
    // equal.
    return Objects.equals(strToCombine, that.strToCombine);
  }

  @Override
  public int hashCode() {
    return Objects.hash(strToCombine);
  }

  /**
   * Returns the field-names contained in the field-combiners strToCombine
   * as list. The elements are the names found inside the curly braces.
   * @return List of field-names
   */
  public List<String> getFieldCombinerFields() {
    return Collections.unmodifiableList(fieldCombinerFields);
  }
}
