/*
 * Hands out random doubles spread uniformly over [0, 1), all drawn from the one Random that each
 * instance creates in its constructor.
 */
package com.googlecode.pelrino.numbers;

import com.googlecode.pelrino.core.Generator;

import java.util.Random;

public class DoubleGenerator implements Generator<Double> {
    private Random random;

    public DoubleGenerator() {
        this.random = new Random();
    }

    @Override
    public Double generate() {
        // Uniform on [0, 1).
        return random.nextDouble();
    }
}
