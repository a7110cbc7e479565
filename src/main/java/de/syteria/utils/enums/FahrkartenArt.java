/*
 * Distinguishes a ticket (FAHRKARTE) from a surcharge (ZUSCHLAG).
 */
package de.syteria.utils.enums;

public enum FahrkartenArt {
    FAHRKARTE,
    ZUSCHLAG;
}
