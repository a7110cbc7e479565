package de.syteria.utils.esmobjects.helper;

import de.syteria.utils.esmobjects.Fahrkarte;

import java.util.Comparator;

public class FahrkarteComperatorByFWB implements Comparator<Fahrkarte> {
	@Override
	public int compare(final Fahrkarte o1, final Fahrkarte o2) {
		// Both positive or both zero: ordered by fwb.
		if((o1.getMinPreis() > 0 && o2.getMinPreis() > 0) ||
				(o1.getMinPreis() == 0 && o2.getMinPreis() == 0)) { // Vorteil fuer Fahrkarten mit ermittelten Preis (ohne Vorteil fuer Fahrkarten ohne ermittelten Preis) 
			return o1.getFwb().compareTo(o2.getFwb());
		}
			
		// Otherwise the higher minPreis sorts first, so a priced ticket comes before an unpriced
		// one.
		return Double.compare(o1.getMinPreis(), o2.getMinPreis()) * -1;
		
	}
}
