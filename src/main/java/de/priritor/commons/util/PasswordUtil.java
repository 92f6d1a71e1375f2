package de.priritor.commons.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Random secrets from a {@link SecureRandom}.
 */
public final class PasswordUtil {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int TOKEN_BYTES = 32;
    private static final String LOWER_CASE_LETTERS = "abcdefghijklmnopqrstuvwxyz";
    private static final String UPPER_CASE_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String DIGITS = "0123456789";

    private PasswordUtil() {
    }

    /**
     * A token of 256 random bits, written as 43 URL-safe Base64 characters, e.g. for a bearer token.
     */
    public static String generateSecureRandomToken() {
        // 32 bytes are 256 bits; Base64 carries 6 bits per character, so 256 / 6 rounds up to 43
        // characters once the "=" padding is dropped.
        byte[] bytes = new byte[TOKEN_BYTES];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * A token of the given numbers of lower case letters, upper case letters and digits, in random order; e.g.
     * (5, 0, 5) gives something like "k3x9ab07qz".
     */
    public static String generateSecureRandomToken(int lowerCaseLetters, int upperCaseLetters, int digits) {
        // With all counts zero, or any below zero, the token is "" or shorter than asked.
        List<Character> characters = new ArrayList<>();
        addRandom(characters, LOWER_CASE_LETTERS, lowerCaseLetters);
        addRandom(characters, UPPER_CASE_LETTERS, upperCaseLetters);
        addRandom(characters, DIGITS, digits);
        // Without the shuffle, every token would list its lower case letters first, then upper
        // case letters, then digits.
        Collections.shuffle(characters, RANDOM);
        StringBuilder token = new StringBuilder(characters.size());
        characters.forEach(token::append);
        return token.toString();
    }

    /**
     * A count of zero or less adds nothing. nextInt(bound) picks each character of the alphabet
     * with equal chance.
     */
    private static void addRandom(List<Character> characters, String alphabet, int count) {
        for (int i = 0; i < count; i++) {
            characters.add(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
    }
}
