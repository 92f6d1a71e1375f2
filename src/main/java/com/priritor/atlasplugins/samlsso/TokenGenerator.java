package com.priritor.atlasplugins.samlsso;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Random tokens that cannot be guessed: 130 bits from a SecureRandom, written in base 32 (up to 26
 * characters of 0-9 and a-v).
 */
public final class TokenGenerator {

    private static final Random RANDOM = new SecureRandom();

    private TokenGenerator() {
    }

    public static String create() {
        // Leading zeros are dropped, so a token can be shorter than 26 characters.
        return new BigInteger(130, RANDOM).toString(32);
    }
}
