package de.syteria.utils.fachdienst;

import de.syteria.utils.db.FahrtwunschPersister;
import de.syteria.utils.esmobjects.FG;
import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.xml.SyteriaVDVXML;

/**
 * object to transform database dataobjects to vdv dataobjects
 */
public class SyteriaVdvDb {
	/**
	 * Source of the tickets for each fahrtwunsch.
	 */
	FahrtwunschPersister persister;
	
	/**
	 * constructor for SyteriaVdvDb
	 * @param persister db fahrtwunsch persister object
	 */
	public SyteriaVdvDb(FahrtwunschPersister persister) {
		this.persister = persister;
	}
	
	/**
	 * transforms without original ticket data
	 * @see #dbVdvFahrkarte(int, String, StringBuilder, boolean)
	 * @param fwPs "ps" of fahrtwunsch
	 * @param fwb "fwb" of fahrtwunsch
	 * @param result not used
	 * @return vdv obj for tickets as String
	 */
	public String dbVdvFahrkarte(int fwPs, String fwb, StringBuilder result) {

		return dbVdvFahrkarte(fwPs, fwb, result, false);
	}
	
	/**
	 * tranforms database fahrkarte dataobject into vdv fahrkarte object 
	 * @param fwPs "ps" of fahrtwunsch
	 * @param fwb "fwb" of fahrtwunsch
	 * @param result not used
	 * @param benutzeOriginaldatenBeiUpdate original ticket data (not implemented)
	 * @return vdv obj for all tickets as String
	 */
	public String dbVdvFahrkarte(int fwPs, String fwb, StringBuilder result, boolean benutzeOriginaldatenBeiUpdate) {
		// Builds one VDV ticket fragment per FG, in persister order, and returns "" when there are
		// none. result is never read. With the flag set, it throws only if at least one ticket
		// exists.
		Fahrkarte zuschlag = null;
		String vdvKarte = "";
		StringBuilder vdvKarten = new StringBuilder();
		StringBuilder sbZuschlagFWB = new StringBuilder();
		
		for(FG fg : this.persister.getFahrkartenForFW(fwPs, fwb)) {
			if(benutzeOriginaldatenBeiUpdate) {
				throw new IllegalArgumentException(getClass().getSimpleName()+".dbVdvFahrkarte kann nicht OrignalDaten bearbeiten - nicht implementiert!");
			}

			zuschlag = fg.getZuschlag();
			// Compared by reference with the INVALID marker. Without a surcharge, an empty fwb is
			// passed.
			if(zuschlag != Fahrkarte.INVALID) {
				sbZuschlagFWB.append(zuschlag.getFwb());
			} else {
				sbZuschlagFWB.append("");
			}
			vdvKarte = SyteriaVDVXML.XmlVDVFahrkarte(fg.getLfdNr(), fg.getPersAnz(), fg.getPreisStufeBez(), fg.getFahrkarteBez(), fg.getPreisRueck(), sbZuschlagFWB.toString(), fg.getZuschlagPreis(), fg.getGepaeck());
			zuschlag = null;
			// Cleared so the next ticket does not inherit this surcharge fwb.
			sbZuschlagFWB.setLength(0);
			vdvKarten.append(vdvKarte);
		}

		return vdvKarten.toString();
	}
}
