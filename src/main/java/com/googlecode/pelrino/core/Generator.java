/*
 * Source of values of type T, one new value per call.
 */
package com.googlecode.pelrino.core;

public interface Generator<T> {
    T generate();
}
