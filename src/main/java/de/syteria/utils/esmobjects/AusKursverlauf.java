/*
 * Holds an ordered, read-only sequence of course elements, each carrying a time, an EA direction,
 * corridor and stop keys, a length and a Bedarfshalt flag. Elements come from KursElementBuild, or
 * from KursElementMitHpkt, which copies an existing element and builds a KursElementHpkt that
 * prints a stop label. The sequence is assembled either with Build.add followed by build(), or in
 * one step with the static build(Collection). Lookups such as contains and indexOf use
 * KursElement.equals, which compares times by hour and minute only.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.datetime.ESMFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AusKursverlauf {

	private final List<KursElement> elemente;

    // Builder, der ein KursElement kopiert und zusaetzlich eine Haltepunkt-Bezeichnung fuehrt
    public static class KursElementMitHpkt extends KursElementBuild {
    	
    	private String hpktBez;

    	/**
    	 * Copies every field of kel and clones its Calendar, so kel.getZeit() must not be null.
    	 * The default label joins both keys: for example, korridorPs 12 and haltepunktPs 3 give
    	 * "12 : 3".
    	 */
    	public KursElementMitHpkt(KursElement kel) {
    		this.setVdvServer(kel.vdvServer);
    		this.setBedarfshalt(kel.bedarfshalt);
    		this.setLaengeInM(kel.laengeInM);
    		this.setZeit((Calendar)kel.getZeit().clone());
    		this.setEa(kel.getEa());
    		this.setHaltepunktPs(kel.getHaltepunktPs());
    		this.setKorridorPs(kel.getKorridorPs());
    		this.hpktBez = kel.getKorridorPs() + " : " + kel.getHaltepunktPs();
    	}
    	
		public KursElementMitHpkt setHpktBez(String hpktBez) {
			this.hpktBez = hpktBez;
			return this;
		}
    	
    	/**
    	 * The inherited setters return KursElementBuild, but this override still makes build() at
    	 * the end of such a chain yield a KursElementHpkt.
    	 */
    	@Override
    	public KursElement build() {
    		return new KursElementHpkt(this);
    	}
    }
    
    /**
     * KursElement.equals checks getClass(), so an instance of this class never equals a plain
     * KursElement with identical fields, although both hash alike.
     */
    public static class KursElementHpkt extends KursElement {
    	
    	private final String hpktBez;
    	
    	private KursElementHpkt(KursElementMitHpkt kel) {
    		super(kel);
    		hpktBez = kel.hpktBez;
    	}

		@Override
		public String toString() {
			return hpktBez;
		}
    	
    	
    }
    
	public static class KursElement {
		
		private final int korridorPs;
		
		/** Ein- oder Ausstieg */
		private final EA ea;
		
		private final Calendar zeit;
		
		private final int laengeInM;
		
		private final int haltepunktPs;
		
		/** Kennzeichen Bedarfshalt */
		private final boolean bedarfshalt;
		
		private final String vdvServer;
		
		public int getKorridorPs() {
			return korridorPs;
		}
		
		public EA getEa() {
			return ea;
		}
		
		public Calendar getZeit() {
			return zeit;
		}
		
		public int getLaengeInM() {
			return laengeInM;
		}
		
		public int getHaltepunktPs() {
			return haltepunktPs;
		}
		
		public boolean isBedarfshalt() {
			return bedarfshalt;
		}
		
		public String getVdvServer() {
			return vdvServer;
		}
		
		private KursElement(KursElementBuild keb) {
			this.korridorPs = keb.korridorPs;
			this.ea = keb.ea;
			this.zeit = keb.zeit;
			this.laengeInM = keb.laengeInM;
			this.haltepunktPs = keb.haltepunktPs;
			this.bedarfshalt = keb.bedarfshalt;
			this.vdvServer = keb.vdvServer;
		}

		@Override
		public String toString() {
			return "KursElement{" +
					"korridorPs=" + korridorPs +
					", ea=" + ea +
					", zeit=" + ESMFormat.esmZeit(zeit) +
					", haltepunktPs=" + haltepunktPs +
				'}';
		}

		public int getLaengeInMeter() {
			return laengeInM;
		}

		/**
		 * vdvServer is ignored, and zeit is compared by hour of day and minute only. So 08:15 on
		 * two different dates counts as equal when all other fields match.
		 */
		@Override
		public boolean equals(Object o2) {
			if (this == o2)
				return true;
			if (o2 == null || getClass() != o2.getClass())
				return false;
			KursElement ke2 = (KursElement) o2;
			if (korridorPs != ke2.korridorPs)
				return false;
			if (haltepunktPs != ke2.haltepunktPs)
				return false;
			if (bedarfshalt != ke2.bedarfshalt)
				return false;
			if (laengeInM != ke2.laengeInM)
				return false;
			if (ea != ke2.ea)
				return false;
			if (zeit.get(Calendar.HOUR_OF_DAY) != ke2.zeit.get(Calendar.HOUR_OF_DAY))
				return false;
			if (zeit.get(Calendar.MINUTE) != ke2.zeit.get(Calendar.MINUTE))
				return false;
			return true;
		}

		/**
		 * Mixes the same fields as equals, with the same hour-and-minute reduction of zeit, so
		 * equal elements hash alike. A null ea or zeit throws NullPointerException here.
		 */
		@Override
		@SuppressWarnings("MagicNumber")
		public int hashCode() {
			int result = korridorPs;
			result = 31*result + ea.hashCode();
			result = 31*result + zeit.get(Calendar.HOUR_OF_DAY);
			result = 31*result + zeit.get(Calendar.MINUTE);
			result = 31*result + haltepunktPs;
			result = 31*result + (bedarfshalt ? 1 : 0);
			result = 31*result + laengeInM;
			return result;
		}		
		
	}
	
	/**
	 * Setters chain, and build() performs no checks. zeit is stored by reference in both the
	 * builder and the element.
	 */
	public static class KursElementBuild implements de.syteria.utils.esmobjects.Builder<KursElement> {
		
		private int korridorPs;
		private EA ea;
		private Calendar zeit;
		private int laengeInM;
		private int haltepunktPs;
		private boolean bedarfshalt;
		private String vdvServer;
		
		public KursElementBuild setKorridorPs(int korridorPs) {
			this.korridorPs = korridorPs;
			return this;
		}
		
		public KursElementBuild setEa(EA ea) {
			this.ea = ea;
			return this;
		}
		
		public KursElementBuild setZeit(Calendar zeit) {
			this.zeit = zeit;
			return this;
		}
		
		public KursElementBuild setLaengeInM(int laengeInM) {
			this.laengeInM = laengeInM;
			return this;
		}
		
		public KursElementBuild setHaltepunktPs(int haltepunktPs) {
			this.haltepunktPs = haltepunktPs;
			return this;
		}
		
		public KursElementBuild setBedarfshalt(boolean bedarfshalt) {
			this.bedarfshalt = bedarfshalt;
			return this;
		}
		
		public KursElementBuild setVdvServer(String vdvServer) {
			this.vdvServer = vdvServer;
			return this;
		}
		
		@Override
		public KursElement build() {
			return new KursElement(this);
		}
	}
	
	/**
	 * Wraps the builder's list without copying it, so elements added to the same Build afterwards
	 * also appear here.
	 */
	private AusKursverlauf(Build build) {
		this.elemente = Collections.unmodifiableList(build.elemente);
	}
	
	public int size() {
		return elemente.size();
	}

	public boolean isEmpty() {
		return elemente.isEmpty();
	}

	public boolean contains(Object o) {
		return elemente.contains(o);
	}

	public Iterator<KursElement> iterator() {
		return elemente.iterator();
	}

	public KursElement[] toArray() {
		return elemente.toArray(new KursElement[0]);
	}

	public KursElement[] toArray(KursElement[] a) {
		return elemente.toArray(a);
	}

	public boolean containsAll(Collection<KursElement> c) {
		return elemente.containsAll(c);
	}

	public KursElement get(int index) {
		return elemente.get(index);
	}

	public int indexOf(KursElement o) {
		return elemente.indexOf(o);
	}

	public int lastIndexOf(KursElement o) {
		return elemente.lastIndexOf(o);
	}

	@Override
	public String toString() {
		return elemente.toString();
	}
	
	/**
	 * Copies kes into a new builder list, so later changes to kes do not reach the result.
	 */
	public static AusKursverlauf build(Collection<KursElement> kes) {
		return new Build(kes).build();
	}
	
	public enum EA {
		E, A, EA;
		
		/**
		 * "Ausstieg" gives A, "Einstieg" or "Einsteig" give E, and "EinUndAusstieg" gives EA. Any
		 * other text goes to valueOf: "EA" still works, unknown text throws
		 * IllegalArgumentException, and null throws NullPointerException.
		 */
		public static AusKursverlauf.EA getValueOf(String value) {
			if(value.equals("EinUndAusstieg")) {
				return EA;
			} else if(value.equals("Einstieg") || value.equals("Einsteig")) {
				return E;
			} else if(value.equals("Ausstieg")) {
				return A;
			}
			return AusKursverlauf.EA.valueOf(value); // wenigstens eine vernünftige Exception
		}
	}

	public static class Build implements de.syteria.utils.esmobjects.Builder<AusKursverlauf> {

		private final List<KursElement> elemente;
		
		public Build() {
			this.elemente = new ArrayList<>();
		}
		
		private Build(Collection<KursElement> kes) {
			this.elemente = new ArrayList<>(kes);
		}
		
		@Override
		public AusKursverlauf build() {
			return new AusKursverlauf(this);
		}
		
		public void add(KursElement ke) {
			elemente.add(ke);
		}
	}
}
