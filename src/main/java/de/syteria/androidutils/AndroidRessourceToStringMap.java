/*
 * Fills a caller-supplied map with progress texts loaded from Android resources, keyed by an enum
 * from the data-fetch code. The constructor keeps the given map reference, so every put changes
 * the caller's map directly.
 */
package de.syteria.androidutils;

import android.content.res.Resources;

import de.syteria.utils.http.stammdaten.HoleAstStammdatenRunnable.StringKey;

import java.util.Map;

public class AndroidRessourceToStringMap {
	
	private final Map<StringKey, CharSequence> stringMap;
	
	public AndroidRessourceToStringMap(Map<StringKey, CharSequence> aStringMap) {
		stringMap=aStringMap;
	}
	
	/**
	 * Puts seven entries and overwrites any values already held for these keys; res must be
	 * non-null because each line reads from it.
	 */
	public void processResources(Resources res) {
		//Strings für Engine CallBacks in die Stringliste aufnehmen:
		stringMap.put(StringKey.PROCESS_HST, res.getText(R.string.processingHstInfo));
		stringMap.put(StringKey.PROCESS_TARIFEPOCHE, res.getText(R.string.processingTarifEpochen));
		stringMap.put(StringKey.PROCESS_ZONEEPOCHE, res.getText(R.string.processingZoneEpoche));
		stringMap.put(StringKey.FETCH_HST, res.getText(R.string.fetchingHstInfo));
		stringMap.put(StringKey.FETCH_TARIFEPOCHE,res.getText( R.string.fetchingTarifEpochen));
		stringMap.put(StringKey.FETCH_ZONEEPOCHE, res.getText(R.string.fetchingZoneEpoche));
		stringMap.put(StringKey.FETCH_FAHRPLAN, res.getText(R.string.fetchingFahrplan));	
	}

}
