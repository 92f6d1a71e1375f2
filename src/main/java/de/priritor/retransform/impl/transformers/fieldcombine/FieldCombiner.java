package de.priritor.retransform.impl.transformers.fieldcombine;

import de.priritor.retransform.api.IntermediateResult;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows combining Fieldnames from an IntermediateResult into a new value
 *
 * <p>Fields to combine can be marked with curly braces, for example:
 *
 * <p>"hello {attr1} {attr2}" -> replaced with "hello Max Mustermann"
 *
 * <p>Input: attr1="Max" attr2="Mustermann"
 */
public class FieldCombiner {
    private static final Logger logger = LoggerFactory.getLogger(FieldCombiner.class);

    private enum State {
        NONE,
        OPEN
    }

    public static String replaceFields(final String stringToReplace, final IntermediateResult intermediateResult)
            throws ParseException {
        return replaceFields(stringToReplace, intermediateResult, false);
    }

    /**
     * Replaces values in the stringToReplace parameter with values from the IntermediateResult
     *
     * <p>If a key isn't set in the IntermediateResult, an empty string gets inserted instead.
     *
     * <p>If the string contains no curly braces, it is used as a key and that key's first value is returned
     *
     * @param stringToReplace the string to insert fields in, for example "foobar {firstName} {lastName}"
     * @param intermediateResult to get fields from
     * @param returnDefault if true - and stringToReplace contains a default value (like [my_default]), return that one
     *     if the replacedString is null or empty. If false, null or empty is returned if the replacesString is null or
     *     empty
     * @return the string with values inserted, for example "foobar Maximilian Mustermann"
     */
    public static String replaceFields(
            String stringToReplace, final IntermediateResult intermediateResult, final boolean returnDefault)
            throws ParseException {
        if (stringToReplace == null) {
            return null;
        }
        // check for default-attribute-value (attribute-config_name[default]
        String defaultValue = null;
        // Greedy outer groups mean "a[x]b[y]" captures "y", the contents of the last bracket pair.
        final Pattern pattern = Pattern.compile("^.*\\[(.*)].*");
        final Matcher matcher = pattern.matcher(stringToReplace);
        final String replacedString;
        if (matcher.matches()) {
            try {
                final String matchedDefaultValue = matcher.group(1);
                if (!matchedDefaultValue.isEmpty()) {
                    defaultValue = matchedDefaultValue;
                }
            } catch (final Exception e) {
                logger.warn(
                        "Pattern matching failed while extracting default value from attribute string: {}",
                        stringToReplace);
            }
            // remove the default-value brackets
            //noinspection ReplaceAllDot
            stringToReplace = stringToReplace.replaceAll("\\[.*?]", "");
        }
        if (stringToReplace.contains("{")) {
            final List<String> fieldNames = FieldCombiner.getFieldNames(stringToReplace);
            String ret = stringToReplace;
            for (final String currentName : fieldNames) {
                // A key missing from the IntermediateResult becomes "", so "{a} {b}" with only
                // a="x" gives "x " and not null.
                String value = intermediateResult.getFirst(currentName);
                if (value == null) {
                    value = "";
                }
                // The field name is put into the regex unquoted, so names holding regex
                // metacharacters match differently than written; the value is quoted so '$' and
                // '\' are inserted literally.
                ret = ret.replaceAll("\\{" + currentName + '}', Matcher.quoteReplacement(value));
            }
            // Only a fully empty result counts as missing; a result of just spaces is returned as
            // it is.
            replacedString = "".equals(ret) ? null : ret;
        } else {
            // With no braces the whole string is the key, and only its first value is used.
            replacedString = intermediateResult.getFirst(stringToReplace);
        }

        // The default replaces a null or empty result only when returnDefault is set; otherwise
        // that null or "" is returned.
        if (replacedString == null || replacedString.isEmpty()) {
            if (returnDefault) {
                return defaultValue;
            } else {
                return replacedString;
            }
        } else {
            return replacedString;
        }
    }

    @SuppressWarnings("ThrowInsideCatchBlockWhichIgnoresCaughtException")
    private static List<String> getFieldNamesFromCurlyExpressions(final String attributeString) throws ParseException {
        final List<String> ret = new ArrayList<>();
        final char[] chars = attributeString.toCharArray();
        @SuppressWarnings("StringBufferReplaceableByString")
        StringBuilder currentSb = new StringBuilder();
        State state = State.NONE;

        for (int i = 0; i < chars.length; i++) {
            final char currentChar = chars[i];
            switch (state) {
                case NONE:
                    switch (currentChar) {
                        case '{':
                            state = State.OPEN;
                            currentSb = new StringBuilder();
                            break;
                        case '}':
                            throw new ParseException("Unexpected } at position " + i, i);
                        default:
                            break;
                    }
                    break;
                case OPEN:
                    switch (currentChar) {
                        case '{':
                            throw new ParseException("Unexpected { at position " + i, i);
                        case '}':
                            state = State.NONE;
                            ret.add(currentSb.toString());
                            currentSb = new StringBuilder();
                            break;
                        default:
                            currentSb.append(currentChar);
                            break;
                    }
                    break;
                default:
                    throw new ParseException(
                            "Invalid state while parsing attributeString. This should never happen", i);
            }
        }

        if (state != State.NONE) {
            // Reports the last index as the error offset, so for "{a" the offset is 1.
            throw new ParseException("Missing closing }", attributeString.length() - 1);
        }
        return ret;
    }

    public static List<String> getFieldNames(final String attributeString) throws ParseException {
        final List<String> ret = FieldCombiner.getFieldNamesFromCurlyExpressions(attributeString);
        // A string with no fields and not blank is taken as a single key; a blank string yields an
        // empty list.
        if (ret.isEmpty() && !attributeString.trim().isEmpty()) {
            return Collections.singletonList(attributeString);
        } else {
            return ret;
        }
    }
}
