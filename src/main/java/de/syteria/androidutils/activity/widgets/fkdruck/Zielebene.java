/*
 * The levels for a destination; ZielSpinnerManager treats UNDEFINIERT like ORTSTEILE when creating
 * adapters.
 */
package de.syteria.androidutils.activity.widgets.fkdruck;

public enum Zielebene {
    UNDEFINIERT, ORTSTEILE, HALTESTELLEN, Tarifzonen;
}
