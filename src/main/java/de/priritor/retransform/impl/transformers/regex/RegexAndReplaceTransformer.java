/*
 * Rewrites each value stored under one key of an IntermediateResult by running it through an
 * ordered chain of regex replacements, then lets the drop option decide what happens to values the
 * chain did not match. The constructor only stores its settings, and copy builds a new instance
 * from the same fields, passing on the same replacement list. validate reports a missing or empty
 * chain, a null entry in it, or a missing drop option.
 */
package de.priritor.retransform.impl.transformers.regex;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.commons.util.boundedregex.RegexAndReplacementResult;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.IntermediateResult;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.config.Transformations.DropOption;
import de.priritor.retransform.impl.transformers.AbstractTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class RegexAndReplaceTransformer extends AbstractTransformer {
  private final List<RegexAndReplacement> regexAndReplacements;
  private final DropOption dropOption;
  private final String key;

  /**
   * Initializes a new RegexAndReplaceTransformer
   *
   * @param dropOption             specifies what to do if a value doesn't match the replacings
   * @param key                    the key to perform the transformations on
   * @param regexAndReplacements   the list of {@link RegexAndReplacement}s, being applied top-down in a chain
   */
  @JsonCreator
  public RegexAndReplaceTransformer(@JsonProperty("option") DropOption dropOption,
                                    @JsonProperty("key") String key, @JsonProperty("regexAndReplacements")
                                        List<RegexAndReplacement> regexAndReplacements) {
    this.regexAndReplacements = regexAndReplacements != null ? regexAndReplacements : Collections.emptyList();
    this.dropOption = dropOption;
    this.key = key;
  }

  @Override
  public AbstractTransformer copy() {
    return new RegexAndReplaceTransformer(dropOption, key, regexAndReplacements);
  }

  public List<RegexAndReplacement> getRegexAndReplacements() {
    return this.regexAndReplacements;
  }

  public DropOption getDropOption() {
    return this.dropOption;
  }

  public String getKey() {
    return this.key;
  }

  @Override
  protected void actuallyTransform(final IntermediateResult intermediateResult) throws TransformationFailedException {
    List<String> values = intermediateResult.get(key);
    // A key with no values leaves the result untouched, so even DROP_USER_IF_NOT_APPLIED does not
    // drop the user in that case.
    if (values.isEmpty()) {
      //nothing to be done
      return;
    }
    List<String> resultList = new ArrayList<>(values.size());
    for (String value : values) {
      // A result that is not ok aborts the whole transformation with its message before anything
      // is written back, while a mere non-match falls through to the drop option below.
      RegexAndReplacementResult result = RegexAndReplacement.apply(value, regexAndReplacements);
      if (!result.isOk()) {
        throw new TransformationFailedException(result.getMessage());
      }
      if (result.isMatched()) {
        resultList.add(result.getResult());
        continue;
      }
      // Removing the key also discards values already rewritten earlier in the loop: with values
      // ["a","b"] where only "a" matches, the key ends up removed entirely.
      if (dropOption == DropOption.DROP_ATTRIBUTE_IF_NOT_APPLIED) {
        //An attribute drop is final
        intermediateResult.remove(key);
        return;
      }
      // With NONE an unmatched value is kept unchanged; with DROP_VALUE_IF_NOT_APPLIED or
      // DROP_USER_IF_NOT_APPLIED it is left out of the result.
      if (dropOption == DropOption.NONE) {
        resultList.add(value);
      }
    }
    // The user is dropped only when no value matched: for ["a","b"] with only "a" matching, the
    // key gets the rewritten "a" and the user stays. Under DROP_VALUE_IF_NOT_APPLIED the key may
    // be set to an empty list.
    if (resultList.isEmpty() && dropOption == DropOption.DROP_USER_IF_NOT_APPLIED) {
      intermediateResult.setDrop(true);
    }
    else {
      intermediateResult.set(key, resultList);
    }
  }

  @Nonnull
  @Override
  public ValidationResult validate() {
    ValidationResult res = ValidationResult.create();
    if (regexAndReplacements == null) {
      res.addError("RegexAndReplacement List is null!");
    } else if (regexAndReplacements.isEmpty()) {
      res.addError("RegexAndReplacement List is empty!");
    } else if (regexAndReplacements.contains(null)) {
      res.addError("At least one of the RegexAndReplacements is null:" + regexAndReplacements);
    }
    if (dropOption == null) {
      res.addError("dropOption must be set");
    }
    return res;
  }
}
