/*
 * Orders FG entries by the Fwb of their Fahrkarte, using that value's own compareTo.
 */
package de.syteria.utils.esmobjects.helper;

import de.syteria.utils.esmobjects.FG;

import java.util.Comparator;

public class FGComperatorByFwb implements Comparator<FG>{	
	@Override
	public int compare(FG o1, FG o2) {
		return o1.getFahrkarte().getFwb().compareTo(o2.getFahrkarte().getFwb());
	}

}
