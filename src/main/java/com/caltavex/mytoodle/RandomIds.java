/*
 * Returns pseudo-random longs from one Random shared by all callers.
 */
package com.caltavex.mytoodle;

import java.util.Random;

public class RandomIds {

    private static Random random = new Random();

    public static long nextRandomLong() {
        return random.nextLong();
    }
}
