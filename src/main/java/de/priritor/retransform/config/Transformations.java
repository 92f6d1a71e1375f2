/*
 * Holds the transformation settings of one attribute as a mutable config with public fields: a
 * lower-case flag and three option blocks (regex replacement, splitting, adding constants), each
 * switched by its own enabled flag. validate() checks only enabled blocks and reports problems in
 * a nested ValidationResult, keyed by block name and then field name. equals and hashCode cover
 * the flag and all three blocks, which compare their own fields in turn, so two configs with the
 * same settings are equal.
 */
package de.priritor.retransform.config;

import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.commons.validate.api.Validatable;
import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Transformations implements Validatable {

  private static final String EMAIL_MSG = "Select either removeEmailDomain or convertAzureGuestEmail or removeAzureGuestEmailDomain";

  public boolean toLowerCase = false;
  public RegexAndReplacementWrapper regexAndReplacement = new RegexAndReplacementWrapper();
  public SplitAttribute splitAttribute = new SplitAttribute();
  public AddConstant addConstant = new AddConstant();

  /**
   * All blocks start disabled and lower-casing is off; settings are then assigned through the
   * public fields.
   */
  public Transformations() {
  }

  /**
   * A null option block stays at its default (disabled).
   */
  public Transformations(boolean toLowerCase, RegexAndReplacementWrapper regexAndReplacement, SplitAttribute splitAttribute,
                         AddConstant addConstant) {
    this.toLowerCase = toLowerCase;
    if (regexAndReplacement != null) {
      this.regexAndReplacement = regexAndReplacement;
    }
    if (splitAttribute != null) {
      this.splitAttribute = splitAttribute;
    }
    if (addConstant != null) {
      this.addConstant = addConstant;
    }
  }

  public boolean isToLowerCase() {
    return toLowerCase;
  }

  public RegexAndReplacementWrapper getRegexAndReplacement() {
    return regexAndReplacement;
  }

  public SplitAttribute getSplitAttribute() {
    return splitAttribute;
  }

  public AddConstant getAddConstant() {
    return addConstant;
  }

  @Override
  public ValidationResult validate() {
    // Stays empty for a valid config, except that an enabled regex block always adds its entry,
    // holding an empty items result when every item is valid.
    ValidationResult result = ValidationResult.create();
    if (regexAndReplacement.enabled) {
      ValidationResult regexResult = ValidationResult.create();
      // A null list counts the same as an empty one, so an enabled block without any regex gets
      // the items message.
      if (regexAndReplacement.items == null || regexAndReplacement.items.isEmpty()) {
        regexResult.add("items", "At least one Regex must be set if enabled");
      } else {
        ValidationResult itemResult = ValidationResult.create();
        // Invalid items are reported under their list index; for example, with items 0 and 2 valid
        // and item 1 invalid, the items result holds one entry, at index 1.
        for (int i = 0; i < regexAndReplacement.items.size(); i++) {
          if (!regexAndReplacement.items.get(i).validate()) {
            itemResult.add(i, ValidationResult.create(ValidationMessage.create("Regex is not valid"), null));
          }
        }
        regexResult.add("items", itemResult);
      }
      result.add("regexAndReplacement", regexResult);
    }
    // A null or empty separator is an error only while splitting is enabled; a disabled block with
    // an empty separator passes.
    if (splitAttribute.enabled && (splitAttribute.separator == null || splitAttribute.separator.isEmpty())) {
      ValidationResult splitAttributeResult = ValidationResult.create();
      splitAttributeResult.add("separator", "separator must be set");
      result.add("splitAttribute", splitAttributeResult);
    }
    // A null list is treated like an empty one, so enabling the block needs at least one value.
    if (addConstant.enabled && (addConstant.values == null || addConstant.values.isEmpty())) {
      ValidationResult addConstantResult = ValidationResult.create();
      addConstantResult.add("values", "Add at least one constant value");
      result.add("addConstant", addConstantResult);
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Transformations that = (Transformations) o;
    // Blocks are compared with their own equals through Objects.equals, so a block set to null
    // through its public field equals only another null block.
    return toLowerCase == that.toLowerCase && Objects.equals(regexAndReplacement, that.regexAndReplacement)
        && Objects.equals(splitAttribute, that.splitAttribute) && Objects.equals(addConstant, that.addConstant);
  }

  @Override
  public int hashCode() {
    return Objects.hash(toLowerCase, regexAndReplacement, splitAttribute, addConstant);
  }

  /**
   * Chosen per regex block in RegexAndReplacementWrapper.dropOption, which defaults to NONE.
   */
  public enum DropOption {
    /**
     * Flag to remove the User completely if the regex did not match.
     */
    DROP_USER_IF_NOT_APPLIED,
    /**
     * Flag to remove the attribute if the regex did not match.
     */
    DROP_ATTRIBUTE_IF_NOT_APPLIED,
    /**
     * Flag to remove the value if the regex did not match.
     */
    DROP_VALUE_IF_NOT_APPLIED,
    /**
     * Don't drop anything
     */
    NONE

  }

  /**
   * Regex block: items are checked one by one in validate(), and dropOption, being an enum, is
   * compared by identity in equals.
   */
  public static class RegexAndReplacementWrapper {

    public boolean enabled = false;
    public List<RegexAndReplacement> items = new ArrayList<>();
    public DropOption dropOption = DropOption.NONE;

    public RegexAndReplacementWrapper() {
    }

    /**
     * Null items or drop option keep their defaults (none, {@link DropOption#NONE}).
     */
    public RegexAndReplacementWrapper(boolean enabled, List<RegexAndReplacement> items, DropOption dropOption) {
      this.enabled = enabled;
      if (items != null) {
        this.items = items;
      }
      if (dropOption != null) {
        this.dropOption = dropOption;
      }
    }

    public boolean isEnabled() {
      return enabled;
    }

    public List<RegexAndReplacement> getItems() {
      return items;
    }

    public DropOption getDropOption() {
      return dropOption;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      RegexAndReplacementWrapper that = (RegexAndReplacementWrapper) o;
      return enabled == that.enabled && Objects.equals(items, that.items) && dropOption == that.dropOption;
    }

    @Override
    public int hashCode() {
      return Objects.hash(enabled, items, dropOption);
    }
  }

  /**
   * Has only the default constructor, so enabled and separator are set through the public fields;
   * the separator starts as a comma.
   */
  public static class SplitAttribute {
    public boolean enabled = false;
    public String separator = ",";

    public boolean isEnabled() {
      return enabled;
    }

    public String getSeparator() {
      return separator;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      SplitAttribute that = (SplitAttribute) o;
      return enabled == that.enabled && Objects.equals(separator, that.separator);
    }

    @Override
    public int hashCode() {
      return Objects.hash(enabled, separator);
    }
  }

  /**
   * equals compares the value lists in order, so the same constants in another order make two
   * blocks unequal.
   */
  public static class AddConstant {
    public boolean enabled = false;
    public List<String> values = new ArrayList<>();

    public boolean isEnabled() {
      return enabled;
    }

    public List<String> getValues() {
      return values;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      AddConstant that = (AddConstant) o;
      return enabled == that.enabled && Objects.equals(values, that.values);
    }

    @Override
    public int hashCode() {
      return Objects.hash(enabled, values);
    }
  }
}
