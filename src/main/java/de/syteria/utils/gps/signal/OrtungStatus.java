/*
 * The three location states; AUF_HST is the only one that carries a Point.
 */
package de.syteria.utils.gps.signal;

public enum OrtungStatus {
	NICHT_AUF_HST,
	AUF_HST,
	HST_VERLASSEN;
}
