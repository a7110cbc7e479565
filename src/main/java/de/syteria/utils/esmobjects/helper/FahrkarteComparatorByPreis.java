/*
 * Orders tickets by minimum price, with 0 as a separate case. Two nonzero prices sort ascending. A
 * positive price sorts before 0, since 5 against 0 gives Double.compare(0, 5) = -1. Two zero
 * prices fall back to FahrkartePs.
 */
package de.syteria.utils.esmobjects.helper;

import de.syteria.utils.esmobjects.Fahrkarte;

import java.util.Comparator;

public class FahrkarteComparatorByPreis implements Comparator<Fahrkarte>{

	@Override
	public int compare(final Fahrkarte o1, final Fahrkarte o2) {
		if(o1.getMinPreis() != 0 && o2.getMinPreis() != 0) {
			return Double.compare(o1.getMinPreis(), o2.getMinPreis());
		} else if(o1.getMinPreis() != 0 || o2.getMinPreis() != 0) {
			return Double.compare(o2.getMinPreis(), o1.getMinPreis());
		}else {
			return Integer.valueOf(o1.getFahrkartePs())
					.compareTo(o2.getFahrkartePs());
		}

	}
}
