package de.syteria.utils.formatter;

/**
 *
 * Das Interface <code>DataObjectFormatter</code> muss implementiert werden,
 * wenn ein ESM-Objekt-Datenobjekt mit einer bestimmten Formatierung
 * dargestellt werden soll.
 *
 * @param <T> Typ des ESM Objektes.
 */
public interface DataObjectFormatter<T> {
	
    /**
     * Durch diese Methode wird die jeweilige Formatierung der dargestellten
     * Information geregelt, soft hier nicht anders dokumentiert.
     * @param obj Das ESM-Objekt
     * @return Darzustellende Information.
     */
    public String format(T obj);
}
