/*
 * Callback that is handed each new Ortung through newOrtung.
 */
package de.syteria.utils.gps.signal;

public interface OrtungListener {

	void newOrtung(Ortung ortung);
}
