package de.syteria.utils.esmobjects;

/**
 * Hilfsinterface für die Erzeugung
 * der Equality eines NullObjektes
 */
public interface NullEquality<T> {

	/**
	 * Equality des aktuellen Objektes mit dem
	 * übergebenen
	 *
	 * @param object Mit Object zu vergleichendes Objekt
	 * @return true, wenn beide Objekte gleich sind
	 */
	public boolean isEqual(T object);
}
