package de.syteria.utils.gps.string;

import de.syteria.utils.gps.Erdkoordinate;

import java.util.List;

/**
 * ErdkoordinatenStringWithDistance renders a null list as an empty string.
 */
public interface ErdkoordinateFormatter {
	
	/**
	 * Formatiert eine Liste mit Erdkoordinaten
	 * inkl. aller Errechnungen wie z.B. Distanz usw.
	 * @param koordinaten
	 */
	String format(List<Erdkoordinate> koordinaten);
}
