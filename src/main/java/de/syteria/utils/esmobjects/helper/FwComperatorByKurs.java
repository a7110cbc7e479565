/*
 * Orders FW objects ascending by their integer AbKurs value.
 */
package de.syteria.utils.esmobjects.helper;

import de.syteria.utils.esmobjects.FW;

import java.util.Comparator;

public class FwComperatorByKurs implements Comparator<FW> {	
	@Override
	public int compare(FW o1, FW o2) {
		return Integer.valueOf(o1.getAbKurs())
				.compareTo(o2.getAbKurs());
	}
}
