package de.syteria.ansatcomdiscomp.activity.widgets;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.esmobjects.AusfData;
import de.syteria.utils.esmobjects.FW;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Verwaltet die Zuordnung von Ausgestiegen-Aufträgen und Eingestiegen-Aufträgen
 * mit den DetailViewHolder-Views. 
 * 
 * @see DetailViewHolder
 * @see AusfData
 * @see FW
 */
public class AusfDataAndTitleToHolderManager {

	/** Liste aller DetailViewHolder mit Titel(-views) */
	private Map<String, DetailViewHolder> titleList = new HashMap<>();

	/** 
	 * Liefert zu einem Auftrag den passenden DetailViewHolder zur
	 * Darstellung des Auftrags.
	 * @param v Ein Auftrag
	 * @return Den DetailViewHolder, der den Auftrag enthält; <code>null</code> wenn kein passender Eintrag gefunden wurde
	 */
	public DetailViewHolder get(AusfData v) {
		return titleList.get(createTitleId(v.getZeit(), v.getHstNr()));
	}
	
	/**
	 * Erstellt die ID aus Zeit und Haltestellennummer.
	 */
	private static String createTitleId(Calendar zeit, int hstNr) {
		// Works on a clone, so zeroing the fields below never changes the caller's Calendar.
		final Calendar cal = (Calendar)zeit.clone();
		// Seconds and milliseconds are zeroed, so two times within the same minute give the same
		// ID. For example, 10:15:07 and 10:15:42 at stop 12 both map to one key.
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		return ESMFormat.esmZeitDe(cal) + "_" + hstNr;
		}
	
	/**
	 * Liefert alle IDs des DetailViewHolders.
	 * @return Alle IDs des DetailViewHolder-Liste
	 * @see #titleList
	 */
	public Set<String> getKeySet() {
		// This is the map's live key set, not a copy. Removing a key from it also removes that
		// holder.
		return titleList.keySet();
		}
	
	/**
	 * Liefert eine Kopie der Liste der DetailViewHolder.
	 * @return Eine Kopie der DetailViewHolder-Liste
	 * @see #titleList
	 */
	public Map<String, DetailViewHolder> getTitleList() {
		return new HashMap<>(titleList);
		}
	
	/**
	 * Löscht den Inhalt der Liste.
	 * @see #titleList
	 */
	public void clear() {
		this.titleList.clear();
		}
	
	/**
	 * Eintragen eines Ausgestiegen-Auftrags in die DetailViewHolder-Liste.
	 * @param fw Ausgestiegen-Auftrag
	 * @param h DetailViewHolder
	 */	
	public void putAusstieg(FW fw, DetailViewHolder h) {
		// Ausstieg entries use arrival time and arrival stop. Any entry with the same minute and
		// stop is replaced.
		this.titleList.put(createTitleId(fw.getFwAn(), fw.getAnHstNr()), h);
		}

	/**
	 * Eintragen eines Eingestiegen-Auftrags in die DetailViewHolder-Liste.
	 * @param fw Eingestiegen-Auftrag
	 * @param h DetailViewHolder
	 */
	public void putEinstieg(FW fw, DetailViewHolder h) {
		// Einstieg entries use departure time and departure stop. An Ausstieg and an Einstieg at
		// the same minute and stop share one key and overwrite each other.
		this.titleList.put(createTitleId(fw.getFwAb(), fw.getAbHstNr()), h);
		}

	public DetailViewHolder getEinstieg(FW fw) {
		return this.titleList.get(createTitleId(fw.getFwAb(), fw.getAbHstNr()));
		}

	public DetailViewHolder getAusstieg(FW fw) {
		return this.titleList.get(createTitleId(fw.getFwAn(), fw.getAnHstNr()));
		}
	
	@Override
	public String toString() {
		return titleList.toString();
		}
	}
