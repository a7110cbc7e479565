package com.googlecode.pelrino.core;

public abstract class ArrayBasedGeneratorBase<T> {
    // Subclasses read and may replace the array, e.g. with a reordered copy.
    protected T[] values;

    @SafeVarargs
    protected ArrayBasedGeneratorBase(T... values) {
        this.values = values;
    }
}
