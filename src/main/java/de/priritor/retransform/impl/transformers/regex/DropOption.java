package de.priritor.retransform.impl.transformers.regex;

/**
 * Controls what happens to values, the attribute or the user when no regex applies to a value.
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
