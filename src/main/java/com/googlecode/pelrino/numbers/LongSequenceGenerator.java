/*
 * Produces an arithmetic sequence of longs; the default start is 0 and the default step is 1.
 */
package com.googlecode.pelrino.numbers;

import com.googlecode.pelrino.core.Generator;

public class LongSequenceGenerator implements Generator<Long> {
    private Long currentValue, step;

    public LongSequenceGenerator() {
        this.currentValue = 0L;
        this.step = 1L;
    }

    public LongSequenceGenerator(Long startingValue) {
        this.currentValue = startingValue;
        this.step = 1L;
    }

    public LongSequenceGenerator(Long startingValue, Long step) {
        this.currentValue = startingValue;
        this.step = step;
    }

    @Override
    public Long generate() {
        // The value is captured before the increment, so the first call returns the starting
        // value; e.g. start 5, step 2 gives 5, 7, 9.
        Long value = currentValue;
        currentValue += step;
        return value;
    }
}
