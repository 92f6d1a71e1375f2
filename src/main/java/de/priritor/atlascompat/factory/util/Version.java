/*
 * Parses the leading dot-separated numbers of a version text into an unmodifiable list and
 * compares two versions number by number, treating missing positions as 0. equals and hashCode
 * follow the same rule as compareTo, so "8.12" and "8.12.0" are equal and hash alike.
 */
package de.priritor.atlascompat.factory.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * A product version such as "8.12.0", compared number by number; missing numbers count as 0 ("8.12" equals
 * "8.12.0"), and a suffix such as "-m0004" or "-SNAPSHOT" is left out.
 */
public final class Version implements Comparable<Version> {

    /**
     * Leading whitespace is allowed, then one or more dot-separated digit runs; anything after
     * them is ignored, e.g. "8.12.0-m0004" gives group "8.12.0".
     */
    private static final Pattern LEADING_NUMBERS = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)*)");

    private final String text;
    private final List<Integer> numbers;

    private Version(String text, List<Integer> numbers) {
        this.text = text;
        this.numbers = numbers;
    }

    /**
     * @throws IllegalArgumentException if the text does not start with a number
     */
    @Nonnull
    public static Version of(String version) {
        // A null input is matched as "", which finds nothing and so throws
        // IllegalArgumentException.
        final Matcher matcher = LEADING_NUMBERS.matcher(version == null ? "" : version);
        if (!matcher.find()) {
            throw new IllegalArgumentException("No version: " + version);
        }
        final List<Integer> numbers = new ArrayList<>();
        for (String number : matcher.group(1).split("\\.")) {
            // A part too large for an int throws NumberFormatException.
            numbers.add(Integer.parseInt(number));
        }
        // The kept text still has its suffix; only the numbers take part in comparisons.
        return new Version(version.trim(), Collections.unmodifiableList(numbers));
    }

    public boolean isGreaterThanOrEqual(String other) {
        // The other text goes through of, so it throws IllegalArgumentException if it does not
        // start with a number.
        return compareTo(of(other)) >= 0;
    }

    @Override
    public int compareTo(Version other) {
        // Runs to the longer list, with numberAt padding the shorter one with 0: "8.12" against
        // "8.12.1" differs at index 2, 0 against 1, giving a negative result.
        for (int i = 0; i < Math.max(numbers.size(), other.numbers.size()); i++) {
            int difference = Integer.compare(numberAt(i), other.numberAt(i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private int numberAt(int index) {
        return index < numbers.size() ? numbers.get(index) : 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        int end = numbers.size();
        // Trailing zeros are dropped before hashing, so "8.12" and "8.12.0" hash the same.
        while (end > 0 && numbers.get(end - 1) == 0) {
            end--;
        }
        return numbers.subList(0, end).hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
