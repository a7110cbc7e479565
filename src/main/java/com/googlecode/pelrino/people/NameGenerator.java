/*
 * Picks each name by a fair coin flip between a male-name and a female-name generator.
 */
package com.googlecode.pelrino.people;

import com.googlecode.pelrino.core.Generator;

import java.util.Random;

public class NameGenerator implements Generator<String> {
    private Random random;
    private Generator<String> maleNameGenerator, femaleNameGenerator;

    public NameGenerator() {
        this.random = new Random();
        this.maleNameGenerator = new MaleNameGenerator();
        this.femaleNameGenerator = new FemaleNameGenerator();
    }

    @Override
    public String generate() {
        // nextDouble lies in [0,1), so values below 0.5 take the male branch about half the time.
        if (random.nextDouble() < 0.5)
            return maleNameGenerator.generate();
        else
            return femaleNameGenerator.generate();
    }
}
