/*
 * Gives the old package name to a result of the superclass. It is built by passing an existing
 * superclass result to the superclass constructor.
 */
package de.priritor.boundedregex;

/**
 * The old name of {@link de.priritor.commons.util.boundedregex.RegexAndReplacementResult}.
 */
public class RegexAndReplacementResult extends de.priritor.commons.util.boundedregex.RegexAndReplacementResult {

    public RegexAndReplacementResult(de.priritor.commons.util.boundedregex.RegexAndReplacementResult result) {
        super(result);
    }
}
