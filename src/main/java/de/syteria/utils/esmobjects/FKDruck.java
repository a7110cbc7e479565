/*
 * Holds the data for one printed ticket: device, time stamp, order, fare level, ticket type,
 * price, validity text, origin stop and zones, and seller. Instances are made only through the
 * nested builder, which keeps a set of required field names and refuses to build while any remain.
 * The builder also gives each print a running number within the current minute, using a counter
 * and a last-build time that every builder shares. Static helpers work out the cancellation window
 * from a configured number of minutes and turn a ticket's duration into a validity text. getStorno
 * derives the cancellation counterpart of a print by copying it.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.datetime.DateAdd;
import de.syteria.utils.datetime.DateInterval;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.init.GeraeteId;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.vbhelper.ByRefInteger;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class FKDruck {
	/**
	 * resetGesetzte empties the required set, so build succeeds even though gueltigkeit,
	 * fahrkartePreis and tarifzoneNach stay at their defaults (null, 0, null); setLfdNr(0) makes
	 * build skip calcFkDruckLdfNr, so this constant never draws a number from the shared counter.
	 */
	public static final FKDruck INVALID = new FKDruckBuilder()
			.resetGesetzte()
			.setAuftragPs(-1, "")
			.setLfdNr(0)
			.setGeraeteId(GeraeteId.INVALID)
			.setFahrkarte(Fahrkarte.INVALID)
			.setFgLfdNr(-1)
			.setFwPs(-1)
			.setPersAnzahl(-1)
			.setPreisstufePs(-1)
			.setPreisstufeBez("")
			.setHaltepunktBezeichnung("UNGÜLTIG")
			.setHalteStelleVon(Tarifzone.INVALID,"UNGÜLTIG")
			.setRichtung("UNGÜLTIG")
			.setZst(ESMFormat.defaultMinTime())
			.setVerkaeuferNummer(-1)
 			.build(); 


	/**
	 * Taken from the builder's aps value; getStorno sets it to 0 in the copy.
	 */
	private final int autoIcrementPK;
	private final GeraeteId geraeteId;
	/**
	 * Cloned in the constructor and in getZst, so neither the builder nor callers can change the
	 * stored time.
	 */
	private final Calendar zst;
	private final int lfdNr;
	private final int auftragPs;
	private final String vdvServer;
	private final int fwPs;
	/**
	 * Its sign marks a cancellation: isStorno tests for a negative value, and getStorno negates
	 * it.
	 */
	private final int fgLfdNr;
	private final int preisstufePs;
	private final String preisstufeBez;
	private final String gueltigkeit;
	private final double fahrkartePreis;
	/**
	 * May be shorter than the builder's hpktBez, because of the EWF rule in the constructor.
	 */
	private final String hpktBezVon;
	private final Tarifzone tarifzoneNach;
	private final Tarifzone tarifzoneVon;
	private final String richtung;
	private final int persAnzahl;
	private final Fahrkarte fahrkarte;

	/**
	 * These four fields are not in the builder's required set, so they stay 0 or null unless their
	 * setters are called.
	 */
	private final int preisWegNr;
	private final String preisWegText;
	private final String preisWegZonen;
	private final int verkaeuferNummer;
	
	/**
	 * Copies the builder's values, applying the EWF name trimming before tarifzoneNach is stored.
	 */
	private FKDruck(FKDruckBuilder builder) {
		this.autoIcrementPK = builder.aps;
		this.geraeteId = builder.geraeteId;
		this.zst = (Calendar) builder.zst.clone();
		this.lfdNr = builder.lfdNr;
		this.auftragPs = builder.auftragPs;
		this.vdvServer = builder.vdvServer;
		this.fwPs = builder.fwPs;
		this.fgLfdNr = builder.fgLfdNr;
		this.preisstufePs = builder.preisstufePs;
		this.preisstufeBez = builder.preisstufeBez;
		this.gueltigkeit = builder.gueltigkeit;
		this.fahrkartePreis = builder.fahrkartePreis;
		// For EWF devices, when the stop name equals the destination zone name and both end in "
		// Stadt", both lose that suffix, so "X Stadt" becomes "X". equals() compares the zone name
		// with the stop name as plain text.
		if (	builder.geraeteId.isValid() && builder.geraeteId.getVerkehrsunternehmen().matches("EWF") &&
				builder.hpktBez.equals(builder.tarifzoneNach.getBezeichnung()) &&
				builder.hpktBez.endsWith(" Stadt") &&
				builder.tarifzoneNach.getBezeichnung().endsWith(" Stadt")
		) {
			// String.replace removes every occurrence of " Stadt", not only the final one, so "A
			// Stadt B Stadt" would become "A B".
			hpktBezVon = builder.hpktBez.replace(" Stadt", "");
			String bez = builder.tarifzoneNach.getBezeichnung().replace(" Stadt", "");
			// The shortened name is written into the Tarifzone object that the builder holds, so
			// every holder of that same object sees the new name, including getTarifzoneTextNach.
			builder.tarifzoneNach.setBezeichnung(bez);
		} else {
			hpktBezVon = builder.hpktBez;
		}
		this.tarifzoneNach = builder.tarifzoneNach;
		this.tarifzoneVon = builder.tarifzoneVon;
		this.richtung = builder.richtung;
		this.persAnzahl = builder.persAnzahl;
		this.fahrkarte = builder.fahrkarte;
		this.preisWegNr = builder.preisWegNr;
		this.preisWegText = builder.preisWegText;
		this.preisWegZonen = builder.preisWegZonen;
		this.verkaeuferNummer = builder.verkaeuferNummer;
	}

	/**
	 * A price of zero or below counts as a ticket without a price.
	 */
	public boolean isFahrkartemitPreis() {
		return fahrkartePreis > 0;
	}

	// static/Klasse/Verkauf
	public static Calendar inStornoZeitraumUntil(String verkauf, Calendar zst) {
		// Works on a clone so the caller's zst is left unchanged; e.g. zst 10:00 with 5 configured
		// minutes returns 10:05.
		Calendar tmp = (Calendar)zst.clone();
		tmp.add(Calendar.MINUTE, getStornoMinuten(verkauf));
		return tmp;
	}

	private static int getStornoMinuten(String verkauf) {
		// 5 is the starting value passed to the lookup and is returned if dbInitIntHolen leaves it
		// unchanged for this sale.
		ByRefInteger minuten = new ByRefInteger(5);
		GlobalDefinition.getInstance().dbInitIntHolen(verkauf, InitKey.PPC_StornoMinuten, minuten);
		return minuten.getValue();
	}
	
	/**
	 * True when zst lies after now minus the configured minutes; e.g. now 10:07 with 5 minutes
	 * gives a cutoff of 10:02, so a zst of 10:03 qualifies, while 10:02 does not, because before
	 * is strict.
	 */
	public static boolean isInStornoZeitraum(String verkauf, Calendar zst) {
		return getStornoZeitpunkt(verkauf).before(zst);
	}
	
	public static Calendar getStornoZeitpunkt(String verkauf) {
		Calendar jetzt = ESMFormat.now();
		jetzt.add(Calendar.MINUTE, - getStornoMinuten(verkauf));
		return jetzt;
	}
	
	/**
	 * Builds the validity text by passing the start date and the computed end date, both formatted
	 * by esmDatumDe, as the two arguments of format; a week ends 6 days later, so it covers 7
	 * calendar days; a month ends on the same day one month later; a year ends one day before the
	 * same date next year.
	 */
	public static String generateGueligkeit(String format, Fahrkarte.FahrkarteGueltigkeit gueltigkeit, Calendar zst) {
		Calendar dauerGueltig = null;
		switch (gueltigkeit) {
			case WOCHE: dauerGueltig = DateAdd.dateAdd(DateInterval.DAY, 6, zst); break;
			case MONAT: dauerGueltig = DateAdd.dateAdd(DateInterval.MONTH, 1, zst); break;
			case JAHR:  dauerGueltig =	DateAdd.dateAdd(
										DateInterval.DAY, -1,
								 		DateAdd.dateAdd(DateInterval.YEAR, 1, zst)
			 						 ); break;
		    // Any other duration leaves dauerGueltig null, and the method returns an empty string
		    // instead of formatting.
		    default:
		}
		if(dauerGueltig != null)
			return String.format(
					format,
					ESMFormat.esmDatumDe(zst),
					ESMFormat.esmDatumDe(dauerGueltig)
			);
		else
			return "";
	}
	
	public String getTarifzoneTextVon() { return tarifzoneVon.getBezeichnung(); }
	
	/**
	 * The copy builder starts with an empty required set and carries over lfdNr, so this build
	 * neither throws nor draws a new number when lfdNr is 0 or above; e.g. fgLfdNr 4 becomes -4,
	 * while a value of 0 stays 0 and the copy is not seen as a cancellation.
	 */
	public FKDruck getStorno() {
		FKDruck storno = new FKDruckBuilder(this)
								.setAps(0)
								.setFgLfdNr(fgLfdNr * -1)
							.build();

		return storno;
	}
	
	public int getAuftragPs() { return auftragPs; }
	public String getVdvServer() { return vdvServer; }
	public int getPersAnzahl() { return persAnzahl; }
	public int getAutoIcrementPK() { return autoIcrementPK; }
	/**
	 * Returns a clone, so callers cannot change the stored time stamp.
	 */
	public Calendar getZst() { return (Calendar) zst.clone(); }
	public int getLfdNr() { return lfdNr; }
	public int getFwPs() { return fwPs; }
	public int getFgLfdNr() { return fgLfdNr; }
	public int getPreisstufePs() { return preisstufePs; }
	public String getPreisstufeBez() { return preisstufeBez; }

	public int getFahrkartePs() { return fahrkarte.getFahrkartePs(); }
	public String getFahrkarteArt() { return fahrkarte.getBezeichnung(); }
	public String getFahrkarteZusatz() { return fahrkarte.getZusatz(); }
	public String getFahrkarteKurz() { return fahrkarte.getKurz(); }
	public String getFahrkarteSonder() { return fahrkarte.getSonder(); }
	public Fahrkarte getFahrkarte() { return fahrkarte; }

	public String getGueltigkeit() { return gueltigkeit; }
	public double getFahrkartePreis() { return fahrkartePreis; }
	
	public boolean isZuschlag() { return fahrkarte.isZuschlag(); }

	public int getTarifzonePsVon() { return tarifzoneVon.getPs(); }
	public String getHaltepunktBezeichnungVon() { return hpktBezVon; }

	public int getTarifzonePsNach() { return tarifzoneNach.getPs(); }
	
	
	public int getTZvonTarifzone() { return tarifzoneVon.getTarifzone(); }
	public int getTZnachTarifzone() { return tarifzoneNach.getTarifzone(); }
	public String getTarifzoneTextNach() { return tarifzoneNach.getBezeichnung(); }

	public int getPreisWegNr() { return preisWegNr; }
	public String getPreisWegText() { return preisWegText; }
	public String getPreisWegZonen() { return preisWegZonen; }
	public int getVerkaeuferNummer() { return verkaeuferNummer; }

	/**
	 * Returns the value given to setRichtung.
	 */
	public String getLinie() { return richtung; }
	
	public GeraeteId getGeraeteId() { return geraeteId; }
		
	/**
	 * Mixes the same fields that equals compares, with prime 37; vdvServer and the three
	 * price-route fields are left out of both.
	 */
	@Override
	public int hashCode() {
		final int prime = 37;
		int result = 1;
		result = prime * result + autoIcrementPK;
		result = prime * result + auftragPs;
		result = prime * result + ((fahrkarte == null) ? 0 : fahrkarte.hashCode());
		long temp;
		temp = Double.doubleToLongBits(fahrkartePreis);
		// Folds the 64 bits of the price's double form into an int by XOR-ing its upper and lower
		// halves.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + fgLfdNr;
		result = prime * result + fwPs;
		result = prime * result + ((geraeteId == null) ? 0 : geraeteId.hashCode());
		result = prime * result + ((gueltigkeit == null) ? 0 : gueltigkeit.hashCode());
		result = prime * result + ((hpktBezVon == null) ? 0 : hpktBezVon.hashCode());
		result = prime * result + lfdNr;
		result = prime * result + persAnzahl;
		result = prime * result + ((preisstufeBez == null) ? 0 : preisstufeBez.hashCode());
		result = prime * result + preisstufePs;
		result = prime * result + ((richtung == null) ? 0 : richtung.hashCode());
		result = prime * result + ((tarifzoneVon == null) ? 0 : tarifzoneVon.hashCode());
		result = prime * result + ((tarifzoneNach == null) ? 0 : tarifzoneNach.hashCode());
		result = prime * result + ((zst == null) ? 0 : zst.hashCode());
		result = prime * result + verkaeuferNummer;
		return result;
	}

	/**
	 * Compares fields one by one and returns at the first difference; geraeteId also matches when
	 * both sides hold the same reference.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		FKDruck other = (FKDruck) obj;
		
		if (autoIcrementPK != other.autoIcrementPK) {
			return false;
		}
		if (auftragPs != other.auftragPs) {
			return false;
		}
		if (!fahrkarte.equals(other.fahrkarte)) {
			return false;
		}
		if (fahrkartePreis != other.fahrkartePreis) {
			return false;
		}
		if (fgLfdNr != other.fgLfdNr) {
			return false;
		}
		if (fwPs != other.fwPs) {
			return false;
		}
		
		if (!(	geraeteId == other.geraeteId ||
				geraeteId.equals(other.geraeteId))) {
			return false;
		}
		if (!gueltigkeit.equals(other.gueltigkeit)) {
			return false;
		}
		if (!hpktBezVon.equals(other.hpktBezVon)) {
			return false;
		}
		if (lfdNr != other.lfdNr) {
			return false;
		}
		if (persAnzahl != other.persAnzahl) {
			return false;
		}
		if (!preisstufeBez.equals(other.preisstufeBez)) {
			return false;
		}
		if (preisstufePs != other.preisstufePs) {
			return false;
		}
		if (!richtung.equals(other.richtung)) {
			return false;
		}
		if (!tarifzoneVon.equals(other.tarifzoneVon)) {
			return false;
		}
		if (!tarifzoneNach.equals(other.tarifzoneNach)) {
			return false;
		}
		if (!zst.equals(other.zst)) {
			return false;
		}
		if (verkaeuferNummer != other.verkaeuferNummer) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		// Lists only the key numbers and the vehicle label, not the full state.
		String rc = getClass().getSimpleName() + ":";
		rc += " aps=" + autoIcrementPK;
		rc += ", geraeteId" + getFahrzeugKennung();
		rc += ", lfdNr=" + lfdNr;
		rc += ", fwPs=" + fwPs;
		rc += ", fgLfdNr"+ fgLfdNr;
		rc += ", fahrkartePs=" + fahrkarte.getFahrkartePs();
		rc += ", verkäufer=" + verkaeuferNummer;
		return rc;
	}

	public String getFahrzeugKennung() {
		// Uses the vehicle name for a valid device and falls back to the id's own toString
		// otherwise.
		return geraeteId.isValid() ? geraeteId.getFahrzeugBezeichnung() : geraeteId.toString();
	}
	
	public String getProtText() {
		// Log line showing the time stamp without seconds.
		return 	"FWPs=" + fwPs + 
				", FgLfdNr=" + fgLfdNr + 
				", FK=" + fahrkarte.getBezeichnung() +
				", Von=" + hpktBezVon +
				", Nach=" + tarifzoneNach.getBezeichnung() +
				"; Zst=" + ESMFormat.esmDatumZeitNoSeconds(zst);
	}

	public boolean isStorno() {
		// A negative fgLfdNr, as set by getStorno, marks a cancellation.
		return fgLfdNr < 0;
	}

	/**
	 * Each tracked setter removes its name from gesetzt; build throws while any name is left.
	 */
	public static class FKDruckBuilder implements Builder<FKDruck> {
		private int lfdNr = -1;
		/**
		 * Both statics are shared by every builder; lastBuild is the minute of the most recent
		 * numbered build and lfdNrCounter is the last number given in that minute.
		 */
		private static int lfdNrCounter;
		private static Calendar lastBuild = ESMFormat.now();
		private final Set<String> gesetzt;
		
		private int aps;
		private GeraeteId geraeteId;
		private Calendar zst;
		private int fwPs;
		private int fgLfdNr;
		private int auftragPs;
		private int preisstufePs;
		private String preisstufeBez;
		private Fahrkarte fahrkarte;
		private String gueltigkeit;
		private double fahrkartePreis;
		private Tarifzone tarifzoneVon;
		private String hpktBez;
		private Tarifzone tarifzoneNach;
		private String richtung;
		private int persAnzahl;
		private String vdvServer;
		private int preisWegNr;
		private String preisWegText;
		private String preisWegZonen;
		private int verkaeuferNummer;

		
		public FKDruckBuilder() {
			// Cuts the shared lastBuild down to the whole minute, so it can be compared with the
			// minute-cut now in calcFkDruckLdfNr; reinit leaves seconds in it until the next
			// no-arg constructor runs.
			lastBuild.set(Calendar.SECOND, 0);
			lastBuild.set(Calendar.MILLISECOND, 0);
			// Required names only; lfdNr, vdvServer, the price-route fields and verkaeuferNummer
			// are optional, and setHalteStelleVon clears both tarifzoneVon and hpktBez.
			gesetzt = new HashSet<>(Arrays.asList(
											"aps", "geraeteId", "zst", "fwPs", "fgLfdNr",
											"preisstufePs", "preisstufeBez",
											"gueltigkeit", "fahrkartePreis",
											 "tarifzoneVon", "hpktBez", "tarifzoneNach",
											"fahrkarte", "richtung",
											"persAnzahl", "auftragPs"
										));
		}

		/**
		 * Restarts numbering: the next build in a new minute starts again at 1.
		 */
		public static void reinit() {
			FKDruckBuilder.lfdNrCounter = 0;
		    FKDruckBuilder.lastBuild = ESMFormat.now();
		}

		
		/**
		 * Starts with an empty required set, so build from a copy never throws; lfdNr is copied
		 * too, so a number of 0 or more is kept.
		 */
		public FKDruckBuilder(FKDruck app) {
			gesetzt = new HashSet<>();
			
			this.aps = app.autoIcrementPK;
			this.geraeteId = app.geraeteId;
			this.zst = app.zst;
			this.lfdNr = app.lfdNr;
			this.fwPs = app.fwPs;
			this.fgLfdNr = app.fgLfdNr;
			this.auftragPs = app.auftragPs;
			this.preisstufePs = app.preisstufePs;
			this.preisstufeBez = app.preisstufeBez;
			this.fahrkarte = app.fahrkarte;
			this.gueltigkeit = app.gueltigkeit;
			this.fahrkartePreis = app.fahrkartePreis;
			this.tarifzoneVon = app.tarifzoneVon;
			this.hpktBez = app.hpktBezVon;
			this.tarifzoneNach = app.tarifzoneNach;
			this.richtung = app.richtung;
			this.persAnzahl = app.persAnzahl;
			this.vdvServer = app.vdvServer;
			this.preisWegNr = app.preisWegNr;
			this.preisWegText = app.preisWegText;
			this.preisWegZonen = app.preisWegZonen;
			this.verkaeuferNummer = app.verkaeuferNummer;
		}


		/**
		 * Clears all required names at once; used by INVALID.
		 */
		private FKDruckBuilder resetGesetzte() { gesetzt.clear(); return this; }
		public FKDruckBuilder setAps(int aps) { this.aps = aps; gesetzt.remove("aps"); return this; }
		public FKDruckBuilder setPersAnzahl(int persAnzahl) { this.persAnzahl = persAnzahl; gesetzt.remove("persAnzahl"); return this; }

		/**
		 * Not tracked; a value of 0 or more stops build from assigning a running number.
		 */
		public FKDruckBuilder setLfdNr(int lfdNr) { this.lfdNr = lfdNr; return this; }
		
		public FKDruckBuilder setGeraeteId(GeraeteId geraeteId) { this.geraeteId = geraeteId; gesetzt.remove("geraeteId"); return this; }
		public FKDruckBuilder setZst(Calendar zst) {this.zst = zst; gesetzt.remove("zst"); return this;	}
		public FKDruckBuilder setFwPs(int fwPs) { this.fwPs = fwPs; gesetzt.remove("fwPs"); return this; }
		
		public FKDruckBuilder setFgLfdNr(int fgLfdNr) { this.fgLfdNr = fgLfdNr; gesetzt.remove("fgLfdNr"); return this; }
		public FKDruckBuilder setPreisstufePs(int preisstufePs) { this.preisstufePs = preisstufePs; gesetzt.remove("preisstufePs"); return this; }
		public FKDruckBuilder setPreisstufeBez(String preisstufeBez) { this.preisstufeBez = preisstufeBez; gesetzt.remove("preisstufeBez"); return this; }
		public FKDruckBuilder setGueltigkeit(String gueltigkeit) { this.gueltigkeit = gueltigkeit; gesetzt.remove("gueltigkeit"); return this; }
		public FKDruckBuilder setFahrkartePreis(double fahrkartePreis) { this.fahrkartePreis = fahrkartePreis; gesetzt.remove("fahrkartePreis"); return this; }
		
		public FKDruckBuilder setFahrkarte(Fahrkarte fkInfo) {
			gesetzt.remove("fahrkarte");
			this.fahrkarte = fkInfo;
			return this;
		}

		public FKDruckBuilder setHalteStelleVon(	Tarifzone tarifzone,
													String halteStelle) {
			this.setTarifzoneVon(tarifzone)
				.setHaltepunktBezeichnung(halteStelle);
			return this;
		}
		
		public FKDruckBuilder setHaltepunktBezeichnung(String hpktBez) { this.hpktBez = hpktBez; gesetzt.remove("hpktBez"); return this;}

		public FKDruckBuilder setTarifzoneNach(Tarifzone tarifzone) { this.tarifzoneNach = tarifzone; gesetzt.remove("tarifzoneNach"); return this;	}
		public FKDruckBuilder setTarifzoneVon(Tarifzone tarifzone) { this.tarifzoneVon = tarifzone; gesetzt.remove("tarifzoneVon"); return this;	}
		
		public FKDruckBuilder setRichtung(String richtung) { this.richtung = richtung; gesetzt.remove("richtung"); return this; }
		
		/**
		 * The only place vdvServer is set; only auftragPs is tracked.
		 */
		public FKDruckBuilder setAuftragPs(int auftragPs, String vdvServer) { 
			this.auftragPs = auftragPs;
			this.vdvServer = vdvServer;
			gesetzt.remove("auftragPs");
			return this; 
		}

		/**
		 * The price-route setters and setVerkaeuferNummer are optional and leave the required set
		 * unchanged.
		 */
		public FKDruckBuilder setPreisWegNr(int preisWegNr) { this.preisWegNr = preisWegNr; return this; }
		public FKDruckBuilder setPreisWegText(String preisWegText) { this.preisWegText = preisWegText; return this; }
		public FKDruckBuilder setPreisWegZonen(String preisWegZonen) { this.preisWegZonen = preisWegZonen; return this; }
		public FKDruckBuilder setVerkaeuferNummer(int verkNr) { this.verkaeuferNummer = verkNr; return this; }
		
		@Override
		public FKDruck build() {
			// The message lists every name still missing, in set order.
			if(gesetzt.isEmpty() == false){
				String msg = 	"Kann " + getClass().getSimpleName() + " nicht bauen, folgende " +
								"Werte nicht gesetzt: " + gesetzt;
				throw new IllegalStateException(msg);
			}
			
			// The computed number is stored in the builder, so building again from the same
			// builder keeps that number.
			if (lfdNr < 0) {
				lfdNr = calcFkDruckLdfNr();
			}
			
			FKDruck rc = new FKDruck(this);
			return rc;
		}

		/**
		 * Numbers prints within one minute: three builds in the same minute get 1, 2 and 3, and
		 * the first build in a later minute gets 1 again.
		 */
		private int calcFkDruckLdfNr() {
			int rc;
			Calendar now = ESMFormat.now();
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			if (now.compareTo(lastBuild) == 0) {
				lfdNrCounter++;
			}
			else {
				// Stores this minute as the new shared reference for the next comparison.
				lastBuild = now;
				lfdNrCounter = 1;
			}
			rc = lfdNrCounter;
			return rc;
		}
	} // class FKDruckBuilder
}
