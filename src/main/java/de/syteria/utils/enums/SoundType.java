/*
 * Distinguishes the new-order sound from the error tone.
 */
package de.syteria.utils.enums;

public enum SoundType {
    NEUER_AUFTRAG,
    FEHLERTON;
}
