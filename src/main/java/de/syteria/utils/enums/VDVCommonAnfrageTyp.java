/*
 * Lists request types, with ungueltig first at ordinal 0.
 */
package de.syteria.utils.enums;

public enum VDVCommonAnfrageTyp {
    ungueltig,
    AboAnfrage,
    DatenBereitAnfrage,
    DatenAbrufenAnfrage,
    StatusAnfrage;
}
