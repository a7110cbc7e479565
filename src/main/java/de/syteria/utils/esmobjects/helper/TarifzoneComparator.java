/*
 * Orders Tarifzone objects by the zone value as text, so zones 10 and 9 compare as "10" and "9",
 * putting 10 first. Equal zone texts fall back to Bezeichnung.
 */
package de.syteria.utils.esmobjects.helper;

import de.syteria.utils.esmobjects.Tarifzone;

import java.util.Comparator;

public class TarifzoneComparator implements Comparator<Tarifzone> {
	@Override
	public int compare(Tarifzone o1, Tarifzone o2) {
		// Tarifzonen als Text sortieren
		int zoneSortierung = String.valueOf(o1.getTarifzone())
				.compareTo(String.valueOf(o2.getTarifzone()));
		if(zoneSortierung == 0) {
			// Bezeichnung string-basiert sortieren
			return o1.getBezeichnung().compareTo(o2.getBezeichnung());
		}
		
		return zoneSortierung;
	}
}
