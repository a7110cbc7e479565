/*
 * Keeps two tick counters, one for data and one for the Vermittlungsliste, and reports when enough
 * ticks have passed to reach each period. All state is static, so every instance shares the same
 * counters and intervals. The tick counts are turned into milliseconds with intervallOnErrorInMs
 * and compared against each period. setDatenCounter and setVermListeCounter set the counters back
 * to zero.
 */
package de.syteria.utils.timer;

import de.syteria.utils.enums.InitKey;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.vbhelper.ByRefInteger;

public class TimerIntervalManager {
	
	/**
	 * Tick length used to convert counter values into milliseconds in both elapsed checks.
	 */
	private final static long intervallOnErrorInMs = 30000;
	
	private static long intervallStatusDefault = 60000;
	
	private static long intervallProtokollDefault = 60000;
	
	private static long intervallDatenDefaultInMS = 120000;
	
	private static long intervallVermListeDisDefaultinMS = 120000;
	
	private static int periodDatenCounter = 0;
	
	private static int periodeVermListeCounter = 0;

	public void setupTimerPeriod() {
		InitKey key;
		if( ESMInit.getInstance().isMobileZentraleSelected() ) {
			key = InitKey.PPC_AbrufFrequenzMZ;
		} else {
			key = InitKey.PPC_AbrufFrequenzFZ;
		}
		// The value is seeded with 2 minutes; the fetched minute value is scaled to milliseconds,
		// so 2 becomes 120000 ms.
		ByRefInteger freq = new ByRefInteger(2);
		GlobalDefinition.getInstance().dbInitIntHolen("", key, freq);
		intervallDatenDefaultInMS = freq.getValue()*60*1000;
	}
	
	public void setDatenCounter() { 
		periodDatenCounter = 0; 
	}
	
	public void setVermListeCounter() {
		periodeVermListeCounter = 0; 
	}
	
	/**
	 * Setzt den Zähler so hoch, dass die Datenperiode sofort als abgelaufen gilt.
	 */
	public void resetDatenCounterWithImmediateStart() { 
		// Leaves room for 1000 increments below Integer.MAX_VALUE. The elapsed check multiplies by
		// a long, so the product far exceeds any interval without overflowing.
		periodDatenCounter = Integer.MAX_VALUE - 1000;
	}
	/**
	 * Setzt den Zähler so hoch, dass die Periode der Vermittlungsliste sofort als abgelaufen gilt.
	 */
	public void resetVermListeCounterWithImmediateStart() { 
		periodeVermListeCounter = Integer.MAX_VALUE - 1000;
	}
	
	public void incrementDatenCounter() { 
		periodDatenCounter++; 
	}
	public void incrementVermListeCounter() {
		periodeVermListeCounter++;  
	}
		
	@Override
	public String toString() {
		return 	  "onErrorInSec="+(int)intervallOnErrorInMs/1000 
				+ "; DatenDefaultSec="+(int)intervallDatenDefaultInMS/1000;
	}

	public long getIntervallProtokollDefault() {
		return intervallProtokollDefault;
	}
	
	public long getIntervallStatusDefault() {
		return intervallStatusDefault;
	}
	
	public long getIntervallFkDruckDefault() {
		return intervallProtokollDefault;
	}
	
	public long getIntervallDatenDefaultInMS() {
		return intervallDatenDefaultInMS;
	}

	/**
	 * With a 5-minute period (300000 ms), counter × 30000 first reaches it at the tenth tick.
	 */
	public boolean isPeriodDatenElapsed() {
		//bei intervallOnErrorInMs = 30 sec. : jeden 4. Tick fällig (nach 2min)
		return periodDatenCounter*intervallOnErrorInMs >= intervallDatenDefaultInMS;	
	}
	public boolean isPeriodVermListeElapsed() {
		//bei intervallOnErrorInMs = 30 sec. : jeden 4. Tick fällig (nach 2min)
		return periodeVermListeCounter * intervallOnErrorInMs >= intervallVermListeDisDefaultinMS;	
	}

	public int getPeriodIntervallCount() {
		return periodDatenCounter;
	}
	
	public int getPeriodeVermListeCount() {
		return periodeVermListeCounter;
	}
	
	public long getIntervallOnErrorInMs() {
		return intervallOnErrorInMs;
	}	
}
