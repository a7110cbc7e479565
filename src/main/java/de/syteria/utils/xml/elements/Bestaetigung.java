/*
 * Holds a confirmation: a timestamp, an HttpXmlErgebnisEnum value, an error number and an optional
 * error text. Build takes the first three in its constructor, setFehlerText adds the text, and
 * build() passes all four into an object that exposes only getters.
 */
package de.syteria.utils.xml.elements;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;

import java.util.Calendar;

public class Bestaetigung {

	public static class Build {

		Calendar zst;
		HttpXmlErgebnisEnum ergebnis;
		int fehlerNr;
		String fehlerText;

		public Build(Calendar zst, HttpXmlErgebnisEnum ergebnis, int fehlerNr) {
			this.zst = zst;
			this.fehlerNr = fehlerNr;
			this.ergebnis = ergebnis;
		}

		/**
		 * Returns void, so it cannot be chained; it must be called before build(), because an
		 * object already built keeps the text it had.
		 */
		public void setFehlerText(String text) {
			this.fehlerText = text;
		}

		public Bestaetigung build() {
			return new Bestaetigung(this);
		}
	}

	private Calendar zst;
	private int fehlerNr;
	private String fehlerText;
	private HttpXmlErgebnisEnum ergebnis;

	/**
	 * The Calendar reference is taken as is, so the builder, this object and getZst share one
	 * Calendar, and changes to it show up in equals and hashCode.
	 */
	private Bestaetigung(Build b) {
		zst = b.zst;
		fehlerNr = b.fehlerNr;
		fehlerText = b.fehlerText;
		ergebnis = b.ergebnis;
	}

	public Calendar getZst() {
		return zst;
	}

	public int getFehlerNr() {
		return fehlerNr;
	}

	public HttpXmlErgebnisEnum getErgebnis() {
		return ergebnis;
	}

	public String getFehlerText() {
		return fehlerText;
	}

	/**
	 * Covers all four fields, in line with equals; a null ergebnis, fehlerText or zst adds 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int r = 1;
		r = prime * r + ((ergebnis == null) ? 0 : ergebnis.hashCode());
		r = prime * r + fehlerNr;
		r = prime * r + ((fehlerText == null) ? 0 : fehlerText.hashCode());
		r = prime * r + ((zst == null) ? 0 : zst.hashCode());
		return r;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Bestaetigung other = (Bestaetigung) obj;
		if (ergebnis != other.ergebnis)
			return false;
		if (fehlerNr != other.fehlerNr)
			return false;
		if (fehlerText == null) {
			if (other.fehlerText != null)
				return false;
		} else if (!fehlerText.equals(other.fehlerText))
			return false;
		if (zst == null) {
			if (other.zst != null)
				return false;
		} else if (!zst.equals(other.zst))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return ergebnis + ": Zst=" + ESMFormat.esmZeitDe(zst) + "; fehlerNr=" + fehlerNr + ": " + fehlerText;
	}
	
}
