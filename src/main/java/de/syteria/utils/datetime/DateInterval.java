/*
 * Units that DateAdd shifts by and DateDiff divides differences into.
 */
package de.syteria.utils.datetime;

public enum DateInterval {
	MILLISECOND, SECOND, MINUTE, HOUR, DAY, MONTH, YEAR;
}
