/*
 * Lists the coordinates one per line and adds up the distances between each consecutive pair into
 * a final total line.
 */
package de.syteria.utils.gps.string;

import de.syteria.utils.gps.Erdkoordinate;

import java.util.List;

public class ErdkoordinatenStringWithDistance implements ErdkoordinateFormatter {

	@Override
	public String format(List<Erdkoordinate> koordinaten) {
		// A null list gives an empty string, but an empty list still gets the total line with a
		// distance of 0.
		if(koordinaten == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		Erdkoordinate last = null;
		double distanz = 0.0; 
		for(Erdkoordinate k : koordinaten) {
			if(last != null) {
				sb.append("\n");
				distanz+= k.dist(last);
			}
			sb.append(k.toString());
			last = k;
		}
		// The %.2f format uses the default locale, so the decimal separator may be a comma.
		sb.append("\n\tDistanz gesamt: ").append(String.format("%.2f", distanz)).append("m");
		return sb.toString();
	}
}
