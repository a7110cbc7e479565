/*
 * Pairs an Erdkoordinate with an OrtungStatus and, for AUF_HST only, a Point. The two constructors
 * keep that rule: the Point constructor always sets AUF_HST and rejects nulls, while the status
 * constructor refuses AUF_HST and leaves the Point null. Callers therefore read getHalstestelleId
 * or getPoint only in the AUF_HST case. equals and hashCode both use all three fields.
 */
package de.syteria.utils.gps.signal;

import de.syteria.utils.gps.Erdkoordinate;
import de.syteria.utils.gps.Point;

/**
 * verweist auf einen Point (Haltestelle) oder nur auf einen Status,
 * jeweils mit einer Erdkoordinate.
 *
 */
public class Ortung {

	/**
	 * Sentinel returned by getHalstestelleId whenever no Point is held.
	 */
	public static final int INVALID_HST_PS = Integer.MIN_VALUE;
	private OrtungStatus status;
	
	private Erdkoordinate koordinate;
	
	private Point haltestelle;

	/**
	 * für eine erreichte Haltstelle verwenden!
	 * @param haltestelle
	 * @param position
	 */
	public Ortung(Point haltestelle, Erdkoordinate position) {
		if(haltestelle == null || position == null) {
			throw new IllegalArgumentException("Point und Erdkoordinate dürfen nicht null sein!");
		}
		this.status = OrtungStatus.AUF_HST;
		this.koordinate = position;
		this.haltestelle = haltestelle;
	}

	/**
	 * Unlike the Point constructor, this one accepts a null koordinate and a null status, because
	 * only AUF_HST is rejected.
	 */
	public Ortung(OrtungStatus status, Erdkoordinate koordinate) {
		if(status == OrtungStatus.AUF_HST) {
			throw new IllegalArgumentException("Benutzen Sie für eine erreichte Halstestelle "
					+ "bitte den Konstruktor Ortung(Point, Erdkoordinate)");
		}
		this.status = status;
		this.haltestelle = null;
		this.koordinate = koordinate;
	}

	public OrtungStatus getStatus() {
		return status;
	}

	/**
	 * Returns the Point's id only for an Ortung built with the Point constructor; every other
	 * Ortung gives INVALID_HST_PS.
	 */
	public int getHalstestelleId() {
		if(haltestelle == null) {
			return INVALID_HST_PS;
		}
		return haltestelle.getId();
	}

	public Point getPoint() {
		return haltestelle;
	}

	public Erdkoordinate getKoordinate() {
		return koordinate;
	}

	/**
	 * Uses the same three fields as equals, so equal objects get equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((koordinate == null) ? 0 : koordinate.hashCode());
		result = prime * result + ((haltestelle == null) ? 0 : haltestelle.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Ortung other = (Ortung) obj;
		if (koordinate == null) {
			if (other.koordinate != null) {
				return false;
			}
		} else if (!koordinate.equals(other.koordinate)) {
			return false;
		}
		if (haltestelle == null) {
			if (other.haltestelle != null) {
				return false;
			}
		} else if (!haltestelle.equals(other.haltestelle)) {
			return false;
		}
		if (status != other.status) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Status=").append(status);
		// The coordinate is left out, so two Ortung objects that differ only in position print the
		// same.
		sb.append("; Point=").append(haltestelle);
		return sb.toString();
	}

	
	

}
