/*
 * Picks one of twelve fixed female first names at random on each call; draws are independent, so
 * the same name can come back on consecutive calls.
 */
package com.googlecode.pelrino.people;

import com.googlecode.pelrino.core.Generator;

import java.util.Random;

public class FemaleNameGenerator implements Generator<String> {
    private static final String[] NAMES = { "Anna", "Maria", "Ursula", "Monika", "Petra", "Sabine", "Claudia",
            "Andrea", "Julia", "Katharina", "Laura", "Sophie" };

    private Random random;

    public FemaleNameGenerator() {
        this.random = new Random();
    }

    @Override
    public String generate() {
        // nextInt(12) yields 0 to 11, so the index always lies inside the array.
        return NAMES[random.nextInt(NAMES.length)];
    }
}
