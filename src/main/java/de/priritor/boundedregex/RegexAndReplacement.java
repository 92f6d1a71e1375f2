/*
 * Keeps the old package name working. Rules are built through the superclass constructors, and the
 * static methods delegate to the superclass versions and wrap what those return in the old result
 * type.
 */
package de.priritor.boundedregex;

import java.util.List;

/**
 * The old name of {@link de.priritor.commons.util.boundedregex.RegexAndReplacement}.
 */
public class RegexAndReplacement extends de.priritor.commons.util.boundedregex.RegexAndReplacement {

    public RegexAndReplacement() {
    }

    public RegexAndReplacement(String regex, String replacement) {
        super(regex, replacement);
    }

    /**
     * Accepts rules from either package, because the list element type is the superclass.
     */
    public static RegexAndReplacementResult apply(String value, List<? extends de.priritor.commons.util.boundedregex.RegexAndReplacement> rules) {
        return new RegexAndReplacementResult(de.priritor.commons.util.boundedregex.RegexAndReplacement.apply(value, rules));
    }

    public static RegexAndReplacementResult checkValid(List<? extends de.priritor.commons.util.boundedregex.RegexAndReplacement> rules) {
        return new RegexAndReplacementResult(de.priritor.commons.util.boundedregex.RegexAndReplacement.checkValid(rules));
    }
}
