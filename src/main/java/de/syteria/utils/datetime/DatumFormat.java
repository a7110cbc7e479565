/*
 * Chooses how datum2SQL fixes the time or date before formatting.
 */
package de.syteria.utils.datetime;

public enum DatumFormat {
	Datum, DatumZeit, Zeit, Datum24
}
