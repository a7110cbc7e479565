package de.syteria.utils.esmobjects;

/**
 * Zwischenobjekt für Builder der großen Objekte
 */
public interface Builder<T> {
    /**
     * Returns the finished object. Bitfeld.Build throws IllegalStateException when required fields
     * are missing.
     */
    T build();

}
