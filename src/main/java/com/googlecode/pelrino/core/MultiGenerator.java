/*
 * Combines several generators into one whose each call yields an array with one fresh value per
 * generator, in constructor order.
 */
package com.googlecode.pelrino.core;

public class MultiGenerator implements Generator<Object[]> {
    private Generator<?>[] generators;

    public MultiGenerator(Generator<?>... generators) {
        this.generators = generators;
    }

    @Override
    public Object[] generate() {
        Object[] values = new Object[generators.length];
        for (int i = 0; i < generators.length; i++) {
            values[i] = generators[i].generate();
        }
        return values;
    }
}
