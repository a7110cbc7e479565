/*
 * Wraps a Tarifstufe so that two wrappers, or a wrapper and a bare Tarifstufe, count as equal when
 * their von and nach values are equal. hashCode is built from the wrapped object's own hash.
 */
package de.syteria.utils.xml;

import de.syteria.utils.esmobjects.Tarifstufe;

/**
 * Vergleichbare Tarifstufe, Gleichheit über von und nach
 */
public class ComparableTarifstufe {
	Tarifstufe ts;

	public ComparableTarifstufe(final Tarifstufe ts) {
		this.ts = ts;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ts == null) ? 0 : ts.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An object of another class is compared only when it is a Tarifstufe, and then by von and
		// nach alone.
		if (getClass() != obj.getClass()){
			if(obj instanceof Tarifstufe){
				Tarifstufe s = (Tarifstufe) obj;
				return compareWithTarifstufe(s);
			}
			return false;
		}
		final ComparableTarifstufe other = (ComparableTarifstufe) obj;
		// A wrapper holding null is never equal to a different wrapper, even one that also holds
		// null.
		return ((ts != null) && (other.ts != null)
				&& ts.getVon().equals(other.ts.getVon())
				&& ts.getNach().equals(other.ts.getNach()));
	}

	@Override
	public String toString() {
		return ts.toString();
	}
	
	private boolean compareWithTarifstufe(final Tarifstufe s){
		return (ts.getVon().equals(s.getVon()) && ts.getNach().equals(s.getNach()));
	}

}
