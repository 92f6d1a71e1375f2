/*
 * Immutable outcome of applying a regex and replacement: success flag, resulting text, message and
 * matched index. @JsonAutoDetect lets Jackson serialize the getters. isMatched holds only when ok
 * is true and the index is at least zero, so an index of -1 means no match.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class RegexAndReplacementResult {
    private final boolean ok;
    private final String replacement;
    private final String message;
    private final int index;

    public RegexAndReplacementResult(boolean ok, String replacement, String message, int matchedIndex) {
        this.ok = ok;
        this.replacement = replacement;
        this.message = message;
        this.index = matchedIndex;
    }

    public boolean isOk() {
        return ok;
    }

    public String getReplacement() {
        return replacement;
    }

    public String getMessage() {
        return message;
    }

    public int getIndex() {
        return index;
    }

    public boolean isMatched() { return index >= 0 && isOk();
    }
}
