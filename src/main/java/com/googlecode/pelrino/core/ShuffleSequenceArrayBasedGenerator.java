/*
 * Cycles through a fixed set of values in random order: shuffled once at construction, read
 * round-robin, and reshuffled after each full pass when reShuffle is true.
 */
package com.googlecode.pelrino.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShuffleSequenceArrayBasedGenerator<T> extends ArrayBasedGeneratorBase<T> implements Generator<T> {
    private Boolean reShuffle;
    private int index;

    public ShuffleSequenceArrayBasedGenerator(Boolean reShuffle, T... values) {
        super(values);
        this.reShuffle = reShuffle;
        index = 0;

        shuffleValues();
    }

    @Override
    public T generate() {
        T value = values[index++ % values.length];

        // Index is a multiple of the length right after a pass ends; with 3 values, the third call
        // leaves index 3.
        if ((index % values.length) == 0) {
            if (this.reShuffle) {
                shuffleValues();
            }
        }

        return value;
    }

    private void shuffleValues() {
        List<T> valuesList = Arrays.asList(values);
        Collections.shuffle(valuesList);
        values = valuesList.toArray(values);
    }
}
