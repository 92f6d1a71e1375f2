package de.priritor.commons.util.boundedregex;

import javax.annotation.Nullable;

/**
 * The outcome of applying or checking a list of regex and replacement rules. The index is the line of the rule
 * that matched or failed, counted from 1; it is -1 when no rule matched.
 */
public class RegexAndReplacementResult {

    public static final int NO_INDEX = -1;

    /**
     * A matched result is always ok; a failed one is neither ok nor matched.
     */
    private final boolean ok;
    private final boolean matched;
    private final String result;
    private final String message;
    private final int index;
    private final String inputValue;
    private final String regex;
    private final String replacement;

    public RegexAndReplacementResult(boolean ok, boolean matched, @Nullable String result, @Nullable String message, int index,
            @Nullable String inputValue, @Nullable String regex, @Nullable String replacement) {
        this.ok = ok;
        this.matched = matched;
        this.result = result;
        this.message = message;
        this.index = index;
        this.inputValue = inputValue;
        this.regex = regex;
        this.replacement = replacement;
    }

    /**
     * Copies every field, so a subclass can be built from a result.
     */
    protected RegexAndReplacementResult(RegexAndReplacementResult other) {
        this(other.ok, other.matched, other.result, other.message, other.index, other.inputValue, other.regex, other.replacement);
    }

    /**
     * The regex and replacement strings are read from the rule now, so later setter calls on the
     * rule do not change this result.
     */
    static RegexAndReplacementResult matched(String inputValue, String result, int index, RegexAndReplacement rule) {
        return new RegexAndReplacementResult(true, true, result, null, index, inputValue, rule.getRegex(), rule.getReplacement());
    }

    static RegexAndReplacementResult notMatched(@Nullable String inputValue) {
        return new RegexAndReplacementResult(true, false, null, null, NO_INDEX, inputValue, null, null);
    }

    /**
     * This is the same as notMatched(null): ok, not matched, index -1.
     */
    static RegexAndReplacementResult valid() {
        return notMatched(null);
    }

    static RegexAndReplacementResult failed(@Nullable String inputValue, String message, int index, @Nullable RegexAndReplacement rule) {
        // The input value is null from checkValid, and the regex and replacement are null when the
        // rule itself is null.
        return new RegexAndReplacementResult(false, false, null, message, index, inputValue,
                rule == null ? null : rule.getRegex(), rule == null ? null : rule.getReplacement());
    }

    /**
     * False if a rule is invalid or timed out.
     */
    public boolean isOk() {
        return ok;
    }

    public boolean isMatched() {
        return matched;
    }

    /**
     * The replaced value, null unless a rule matched.
     */
    @Nullable
    public String getResult() {
        return result;
    }

    /**
     * Why a rule failed, null if none did.
     */
    @Nullable
    public String getMessage() {
        return message;
    }

    public int getIndex() {
        return index;
    }

    @Nullable
    public String getInputValue() {
        return inputValue;
    }

    /**
     * The regex of the rule that matched or failed.
     */
    @Nullable
    public String getRegex() {
        return regex;
    }

    @Nullable
    public String getReplacement() {
        return replacement;
    }
}
