package de.syteria.androidutils.printer.backend;

/**
 * Merkt sich für jede Zeile eines Streifens, ob sie leer ist.
 */
public class WoosimLeereZeilen {

	private final boolean[] leereZeilen;


	/**
	 * Instantiates a new woosim leere zeilen.
	 *
	 * @param anz the anz
	 */
	public WoosimLeereZeilen(int anz) {
		// One flag per line of a strip. Valid indices run from 0 to anz−1, and anything outside
		// throws.
		leereZeilen= new boolean[anz];
	}


	/**
	 * Gets the leere zeilen.
	 *
	 * @param n the n
	 * @return the leere zeilen
	 */
	public boolean getLeereZeilen(int n) {
		return leereZeilen[n];
	}

	/**
	 * Sets the leere zeilen.
	 *
	 * @param n the n
	 * @param val the val
	 */
	public void setLeereZeilen(int n, boolean val) {
		leereZeilen[n]= val;
	}

}
