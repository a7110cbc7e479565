/*
 * Lists the test order kinds AUFTRAG, VORSCHAU and PAUSE.
 */
package de.syteria.utils.tests.data;

public enum TestAuftragArt {

	AUFTRAG, VORSCHAU, PAUSE;
}
