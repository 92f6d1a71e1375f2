package de.priritor.retransform.config;

import de.priritor.boundedregex.RegexAndReplacement;
import de.priritor.retransform.impl.transformers.regex.DropOption;
import de.priritor.revalidate.api.Validatable;
import de.priritor.revalidate.api.ValidationResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of the value transformations for one attribute; each option block is applied only
 * when its enabled flag is set, and validate() checks only the enabled ones.
 */
public class Transformations implements Validatable {

  /**
   * Currently not referenced by any check in this class.
   */
  private static final String EMAIL_MSG = "Select either removeEmailDomain or convertAzureGuestEmail or removeAzureGuestEmailDomain";

  public boolean toLowerCase = false;
  public RegexAndReplacementWrapper regexAndReplacement = new RegexAndReplacementWrapper();
  public SplitAttribute splitAttribute = new SplitAttribute();
  public AddConstant addConstant = new AddConstant();

  @Override
  public ValidationResult validate() {
    ValidationResult result = ValidationResult.create();
    if (regexAndReplacement.enabled) {
      ValidationResult regexResult = ValidationResult.create();
      // A null list and an empty list are rejected alike when regex replacement is enabled.
      if (regexAndReplacement.items == null || regexAndReplacement.items.isEmpty()) {
        regexResult.add("items", "At least one Regex must be set if enabled");
      } else {
        ValidationResult itemResult = ValidationResult.create();
        for (int i = 0; i < regexAndReplacement.items.size(); i++) {
          if (!regexAndReplacement.items.get(i).validate()) {
            // Errors are keyed by list index, so the message points at the exact regex entry that
            // failed.
            itemResult.add(i, "Regex is not valid", null);
          }
        }
        // Added even when no item failed, so the nested result may be empty.
        regexResult.add("items", itemResult);
      }
      result.add("regexAndReplacement", regexResult);
    }
    // The default separator is a comma, so this fires only if the separator was explicitly
    // cleared.
    if (splitAttribute.enabled && (splitAttribute.separator == null || splitAttribute.separator.isEmpty())) {
      ValidationResult splitAttributeResult = ValidationResult.create();
      splitAttributeResult.add("separator", "separator must be set");
      result.add("splitAttribute", splitAttributeResult);
    }
    if (addConstant.enabled && (addConstant.values == null || addConstant.values.isEmpty())) {
      ValidationResult addConstantResult = ValidationResult.create();
      addConstantResult.add("values", "Add at least one constant value");
      result.add("addConstant", addConstantResult);
    }
    return result;
  }

  public static class RegexAndReplacementWrapper {

    public boolean enabled = false;
    public List<RegexAndReplacement> items = new ArrayList<>();
    public DropOption dropOption = DropOption.NONE;
  }

  public static class SplitAttribute {
    public boolean enabled = false;
    public String separator = ",";
  }

  public static class AddConstant {
    public boolean enabled = false;
    public List<String> values = new ArrayList<>();
  }
}
