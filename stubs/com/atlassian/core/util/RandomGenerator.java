// Stand-in for the outside core utility library: only the members this suite calls, on java.util.Random.
package com.atlassian.core.util;

import java.util.Random;

public final class RandomGenerator {
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final Random RANDOM = new Random();

    private RandomGenerator() {
    }

    /** A string of the given length made of random letters. */
    public static String randomString(int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            result.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        return result.toString();
    }
}
