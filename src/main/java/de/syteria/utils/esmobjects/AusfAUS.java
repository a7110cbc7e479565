/*
 * Extends AusfData with a display code, a sub-kind, boarding and alighting counts, a receipt time
 * and a stop, and is created only through Build. Build.build() first rejects null times with a
 * message naming each missing one. The private constructor then clones every Calendar it stores,
 * so the object does not share Calendars with the builder. The constructor also turns a stop whose
 * label starts with underscores, under display code BEDARF_KEINE_BEDIENUNG, into a separator row:
 * hpkt becomes Haltepunkt.INVALID and trennlinie is set. Build(AusfAUS) copies an existing message
 * so that chosen fields can be changed and a new one built.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.AusfAnzeige;
import de.syteria.utils.enums.AusfUArt;

import java.util.Calendar;

/**
 *
 * Ausgabe-Nachricht zu einer Ausfahrt, intern
 * über {@link Build} konstruiert
 *
 */
public class AusfAUS extends AusfData {

	private final AusfAnzeige ausfAnz;
	private final AusfUArt ausfUArt;
	private final int einsteigerAnzahl;
	private final int aussteigerAnzahl;
	private final Calendar erhalten;
	private final Haltepunkt hpkt;
	private final boolean trennlinie;

	/**
	 * Cloning ausfZeit, ausfAbfahrt, ausfAnkunft and erhalten relies on build() having checked
	 * them for null. hpkt and ausFAnz are not checked, and a null hpkt throws NullPointerException
	 * at getBez().
	 */
	private AusfAUS(Build build) {
		super(build.tagPs, build.vdvServer,
				(Calendar)build.ausfZeit.clone(),
				build.hstNr,
				build.ausfAPs,
				build.ausfLaenge,
				build.ausfBreite,
				(Calendar)build.ausfAbfahrt.clone(),
				(Calendar)build.ausfAnkunft.clone(),
				build.ausfAbfahrtLaenge,
				build.ausfAbfahrtBreite,
				build.ausfAnkunftLaenge,
				build.ausfAnkunftBreite,
				build.status);
		this.ausfAnz = build.ausFAnz;
		this.ausfUArt = build.ausfUArt;
		this.einsteigerAnzahl = build.einsteigerAnzahl;
		this.aussteigerAnzahl = build.aussteigerAnzahl;
		this.erhalten = (Calendar)build.erhalten.clone();
		// For example, a stop whose label begins with five underscores, under display code
		// BEDARF_KEINE_BEDIENUNG, becomes a separator. The same stop under any other code keeps
		// its Haltepunkt, and trennlinie stays false.
		if(build.hpkt.getBez().startsWith("_____") &&
				(this.ausfAnz.name() == AusfAnzeige.BEDARF_KEINE_BEDIENUNG.name().toString()))
		{
			this.hpkt = Haltepunkt.INVALID;
			this.trennlinie = true;
		} else {
			this.hpkt = build.hpkt;
			this.trennlinie = false;
		}
	}

	/**
	 * True only for the separator rows detected in the constructor, whose hpkt is
	 * Haltepunkt.INVALID.
	 */
	public boolean isTrennlinie() {
		return trennlinie;
	}

	public int getEinsteigerAnzahl() {
		return einsteigerAnzahl;
	}

	public int getAussteigerAnzahl() {
		return aussteigerAnzahl;
	}

	/** Code der Ausfall Anzeige */
	public AusfAnzeige getAusfAnz() { return ausfAnz; }

	public AusfUArt getAusfUArt() { return ausfUArt; }
	
	public Haltepunkt getHpkt() {
		return hpkt;
	}
	
	public Calendar getErhalten() {
		return erhalten;
	}
	
    @Override
    public String toString() {
        // Lists a subset of the fields; zeit is formatted by ESMFormat.zeitOnly.
        return "AusfAUS{" +
                "hstNr=" + hstNr +
                ", status='" + status + '\'' +
                ", ausfAnz=" + ausfAnz +
                ", zeit=" + ESMFormat.zeitOnly(zeit) +
                ", ausfUArt='" + ausfUArt + '\'' +
                ", hpkt=" + hpkt +
                '}';
    }

	/**
	 * Mutable builder with chaining setters. Unset numbers stay 0 and unset references stay null,
	 * and only the four Calendars are validated in build().
	 */
	public static class Build implements de.syteria.utils.esmobjects.Builder<AusfAUS> {

		private int aussteigerAnzahl;
		private int einsteigerAnzahl;
		private int tagPs;
		private String vdvServer;
		private Calendar ausfZeit;
		private int hstNr;
		private int ausfAPs;
		private double ausfLaenge;
		private double ausfBreite;
		private Calendar ausfAbfahrt;
		private Calendar ausfAnkunft;
		private double ausfAbfahrtLaenge;
		private double ausfAbfahrtBreite;
		private double ausfAnkunftLaenge;
		private double ausfAnkunftBreite;
		private AusfData.AusfStatus status;
		private AusfAnzeige ausFAnz;
		private AusfUArt ausfUArt;
		private Haltepunkt hpkt;
		private Calendar erhalten;

		public Build() {}
		
		/** Factory-Kopierkonstruktor **/
		public Build(AusfAUS old) {
			// Copies references, not clones; building again clones the Calendars. hpkt is whatever
			// the old message kept, which is Haltepunkt.INVALID for a separator row.
			this.tagPs = old.tagPs;
			this.vdvServer = old.vdvServer;
			this.ausfZeit = old.zeit;
			this.hstNr = old.hstNr;
			this.ausfAPs = old.ausfAPs;
			this.ausfLaenge = old.laenge;
			this.ausfBreite = old.breite;
			this.ausfAbfahrt = old.abfahrt;
			this.ausfAnkunft = old.ankunft;
			this.ausfAbfahrtLaenge = old.abfahrtLaenge;
			this.ausfAbfahrtBreite = old.abfahrtBreite;
			this.ausfAnkunftLaenge = old.ankunftLaenge;
			this.ausfAnkunftBreite = old.ankunftBreite;
			this.status = old.status;
			this.ausFAnz = old.ausfAnz;
			this.ausfUArt = old.ausfUArt;
			this.hpkt = old.hpkt;
			this.erhalten = old.erhalten;
			this.einsteigerAnzahl = old.einsteigerAnzahl;
			this.aussteigerAnzahl = old.aussteigerAnzahl;
		}
		
		public Build setErhalten(Calendar erhalten) {
			this.erhalten = erhalten;
			return this;
		}
		
		public Build setTagPs(int tagPs) {
			this.tagPs = tagPs;
			return this;
		}
		
		public Build setVdvServer(String vdvServer) {
			this.vdvServer = vdvServer;
			return this;
		}
		
		public Build setHpkt(Haltepunkt hpkt) {
			this.hpkt = hpkt;
			return this;
		}
		
		public Build setAusfZeit(Calendar ausfZeit) {
			this.ausfZeit = ausfZeit;
			return this;
		}
		
		public Build setHstNr(int hstNr) {
			this.hstNr = hstNr;
			return this;
		}
		
		public Build setAusfAPs(int ausfAPs) {
			this.ausfAPs = ausfAPs;
			return this;
		}
		
		public Build setAusfLaenge(double ausfLaenge) {
			this.ausfLaenge = ausfLaenge;
			return this;
		}
		
		public Build setAusfBreite(double ausfBreite) {
			this.ausfBreite = ausfBreite;
			return this;
		}
		
		public Build setAusfAbfahrt(Calendar ausfAbfahrt) {
			this.ausfAbfahrt = ausfAbfahrt;
			return this;
		}
		
		public Build setAusfAnkunft(Calendar ausfAnkunft) {
			this.ausfAnkunft = ausfAnkunft;
			return this;
		}
		
		public Build setAusfAbfahrtLaenge(double ausfAbfahrtLaenge) {
			this.ausfAbfahrtLaenge = ausfAbfahrtLaenge;
			return this;
		}
		
		public Build setAusfAbfahrtBreite(double ausfAbfahrtBreite) {
			this.ausfAbfahrtBreite = ausfAbfahrtBreite;
			return this;
		}

		public Build setAusfAnkunftLaenge(double ausfAnkunftLaenge) {
			this.ausfAnkunftLaenge = ausfAnkunftLaenge;
			return this;
		}

		public Build setAusfAnkunftBreite(double ausfAnkunftBreite) {
			this.ausfAnkunftBreite = ausfAnkunftBreite;
			return this;
		}

		public Build setStatus(AusfData.AusfStatus status) {
			this.status = status;
			return this;
		}

		/** für char-Werte **/
		public Build setAusFAnz(char c) {
			this.ausFAnz = AusfAnzeige.getFor(c);
			return this;
		}

		public Build setAusFAnz(AusfAnzeige aa) {
			this.ausFAnz = aa;
			return this;
		}

		public Build setAusfUArt(AusfUArt ausfUArt) {
			this.ausfUArt = ausfUArt;
			return this;
		}

		@Override
		public AusfAUS build() {
			// Checked first because the constructor clones these four Calendars. For example, with
			// ausfAbfahrt and erhalten unset, the message ends with "Null: ausfAbfahrt erhalten ".
			if(ausfAnkunft == null || ausfAbfahrt == null || erhalten == null ||
					ausfZeit == null)
			{
				StringBuilder sb=new StringBuilder("ausfAnkunft,ausfAbfahrt,erhalten,ausfZeit dürfen nicht null sein! Null: ");
				if(ausfAnkunft == null) {
					sb.append("ausfAnkunft ");
				}
				if(ausfAbfahrt == null) {
					sb.append("ausfAbfahrt ");
				}
				if(erhalten == null) {
					sb.append("erhalten ");
				}
				if(ausfZeit == null) {
					sb.append("ausfZeit ");
				}
				throw new NullPointerException(sb.toString());
			}
			return new AusfAUS(this);
		}

		public Build setEinsteigerAnzahl(int einsteigerAnzahl) {
			this.einsteigerAnzahl = einsteigerAnzahl;
			return this;
		}

		public Build setAussteigerAnzahl(int aussteigerAnzahl) {
			this.aussteigerAnzahl = aussteigerAnzahl;
			return this;
		}
	}
}
