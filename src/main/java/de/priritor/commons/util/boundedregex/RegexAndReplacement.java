package de.priritor.commons.util.boundedregex;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nullable;

/**
 * A rule that replaces a whole value matched by a regular expression, e.g. regex "(.*)@example\.com" with
 * replacement "$1". Rules of a list apply top-down and the first rule that matches wins.
 */
public class RegexAndReplacement {

    /**
     * Time bound of one rule on one value.
     */
    public static final long TIMEOUT_IN_MILLISECONDS = 2000;

    /**
     * Both fields may be null when the no-argument constructor and setters are used; check()
     * handles that.
     */
    private String regex;
    private String replacement;

    public RegexAndReplacement() {
    }

    public RegexAndReplacement(String regex, String replacement) {
        this.regex = regex;
        this.replacement = replacement;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getReplacement() {
        return replacement;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }

    /**
     * True if the regex and replacement are set and the regex compiles.
     */
    public boolean validate() {
        return check() == null;
    }

    /**
     * @return why this rule is invalid, or null if it is valid
     */
    @Nullable
    private String check() {
        if (regex == null || regex.isEmpty()) {
            return "The regex is empty";
        }
        // An empty replacement "" is allowed; only null counts as missing.
        if (replacement == null) {
            return "The replacement is missing";
        }
        try {
            // The pattern is compiled only to catch a syntax error; apply compiles it again.
            Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            return "Invalid regex: " + e.getDescription();
        }
        return null;
    }

    /**
     * Applies the rules top-down to the value; the first rule whose regex matches the whole value gives the result.
     * A rule that is invalid or times out ends with a result that is not ok, naming its line.
     */
    public static RegexAndReplacementResult apply(@Nullable String value, @Nullable List<? extends RegexAndReplacement> rules) {
        // A null value or null list is ok and not matched, whereas checkValid fails on a null
        // list.
        if (value == null || rules == null) {
            return RegexAndReplacementResult.notMatched(value);
        }
        for (int i = 0; i < rules.size(); i++) {
            final RegexAndReplacement rule = rules.get(i);
            // Lines count from 1, as shown to the user.
            final int line = i + 1;
            // The first invalid rule ends the run, so later rules are never tried, even ones that
            // would match.
            final String problem = rule == null ? "The rule is empty" : rule.check();
            if (problem != null) {
                return RegexAndReplacementResult.failed(value, problem, line, rule);
            }
            try {
                final String result = BoundedRegex.replaceWhole(Pattern.compile(rule.regex), value, rule.replacement, TIMEOUT_IN_MILLISECONDS);
                // Null means no whole match, so the next rule is tried.
                if (result != null) {
                    return RegexAndReplacementResult.matched(value, result, line, rule);
                }
            } catch (TimeoutExceededException e) {
                return RegexAndReplacementResult.failed(value, e.getMessage(), line, rule);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                // a replacement that refers to a group the regex does not have, or ends with a lone "\" or "$"
                return RegexAndReplacementResult.failed(value, "Invalid replacement: " + e.getMessage(), line, rule);
            }
        }
        return RegexAndReplacementResult.notMatched(value);
    }

    /**
     * Checks every rule; the result is not ok for the first invalid one, naming its line.
     */
    public static RegexAndReplacementResult checkValid(@Nullable List<? extends RegexAndReplacement> rules) {
        // A null list fails with NO_INDEX; an empty list is valid.
        if (rules == null) {
            return RegexAndReplacementResult.failed(null, "No rules", RegexAndReplacementResult.NO_INDEX, null);
        }
        for (int i = 0; i < rules.size(); i++) {
            final RegexAndReplacement rule = rules.get(i);
            final String problem = rule == null ? "The rule is empty" : rule.check();
            if (problem != null) {
                return RegexAndReplacementResult.failed(null, problem, i + 1, rule);
            }
        }
        return RegexAndReplacementResult.valid();
    }

    @Override
    public boolean equals(Object o) {
        // Two rules are equal when they have the same regex and replacement.
        return o instanceof RegexAndReplacement && Objects.equals(regex, ((RegexAndReplacement) o).regex)
                && Objects.equals(replacement, ((RegexAndReplacement) o).replacement);
    }

    @Override
    public int hashCode() {
        return Objects.hash(regex, replacement);
    }

    @Override
    public String toString() {
        return regex + " -> " + replacement;
    }
}
