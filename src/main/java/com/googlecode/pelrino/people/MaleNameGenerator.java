/*
 * Picks one of twelve fixed male first names at random on each call; draws are independent, so the
 * same name can come back on consecutive calls.
 */
package com.googlecode.pelrino.people;

import com.googlecode.pelrino.core.Generator;

import java.util.Random;

public class MaleNameGenerator implements Generator<String> {
    private static final String[] NAMES = { "Peter", "Michael", "Thomas", "Andreas", "Stefan", "Klaus", "Jürgen",
            "Frank", "Markus", "Lukas", "Jonas", "Felix" };

    private Random random;

    public MaleNameGenerator() {
        this.random = new Random();
    }

    @Override
    public String generate() {
        // nextInt(12) yields 0 to 11, so the index always lies inside the array.
        return NAMES[random.nextInt(NAMES.length)];
    }
}
