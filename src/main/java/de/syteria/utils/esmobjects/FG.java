/*
 * Holds one ticket booking: a main ticket and an optional surcharge ticket, with current and
 * original prices, person counts, price levels and tariff zones. A caller fills the nested Build
 * with chainable setters, and build() applies the rule for running numbers above 200. It then
 * hands the builder to the private constructor, which writes every field once; afterwards the
 * class offers only getters. The Build copy constructor starts from an existing FG, turns negative
 * original price levels positive and stamps print times. The two storno checks combine a print
 * flag, a print timestamp and vdvServer through FKDruck.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.Buchart;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;

import java.util.Calendar;

/**
 * FG nimmt alle relevanten Informationen auf, um eine Ticketbuchung letztendlich als Fahrkarte oder Zuschlagfahrkarte erzeugen und stornieren zu können.
 * <br><br>
 * Die Klasse ist nach dem Buildermuster aufgebaut. Benötigte Parameter besitzen entweder direkte Fallbacks oder werden vor dem Erzeugunsprozess
 * initialisiert.<br>
 * Der Parameter {@code lfdNr &gt; 200} setzt die Buchungsart auf 4.<br>
 * Die An- und Ausschaltung der Drucksteuerung für Fahrkarte und Zuschlag wird über die Fahrpreiswert saldierte Fahrkarte mit den originalen Fahrpreis
 * entschieden.
 *
 * @see Builder
 *
 */
public class FG
{
	/**
	 * Set only together with vdvServer, because the builder's only setter for it, setFwPs, takes
	 * both values.
	 */
	private int fwPs;

	/**
	 * Server identifier passed to FKDruck.isInStornoZeitraum by both storno checks; it is also
	 * part of equals and hashCode.
	 */
	private String vdvServer;

	/**
	 * A value above 200 makes build() replace the booking kind with 4, whatever was set before.
	 */
	private int lfdNr;

	/**
	 * Stored trimmed by the constructor; null stays null.
	 */
	private String fgGepaeck;

	/**
	 * Stays at the builder default of -1 when neither person-count setter ran; otherwise
	 * setPersonenAnzahl fills it with the first count while it is still negative.
	 */
	private int fgPersOrig;
	private int fgPersAnz;
	private double fgTarifPreis;
	private double fgPreisRueck;

	private double zuschlagPreis;
	private double zuschlagPreisOrig;

	private int preisstufePs;
	private String preisstufeBez;

	private String tarifzoneVon;
	private String tarifzoneNach;

	private int preisstufePsOrig;

	private Fahrkarte fahrkarte;
	/**
	 * Its sign carries the print flag: setFahrkartePsOrig marks the ticket printable for values of
	 * 0 or more, while the Build copy constructor stores the absolute value and keeps the old
	 * flag.
	 */
	private int fahrkartePsOrig;

	private Fahrkarte zuschlag;
	/**
	 * Follows the same sign rule as fahrkartePsOrig and drives printableZuschlag.
	 */
	private int zuschlagPsOrig;

	/**
	 * Derived only from the sign passed to setFahrkartePsOrig or setZuschlagPsOrig, with a default
	 * of false; neither flag takes part in equals or hashCode, so two FGs that differ only here
	 * compare equal.
	 */
	private boolean printableFahrkarte;
	private boolean printableZuschlag;

	/**
	 * Set through one of the setBuchungsArt overloads, or forced to 4 in build() when lfdNr
	 * exceeds 200.
	 */
	private int buchungsArt;

	/**
	 * Zeitpunkt des Fahrkartendrucks.<br>
	 * Mit diesem Zeitstempel wird im Nachgang ermittelt, ob die Fahrkarte einer Storno<br>
	 * bedarf.
	 */
	private Calendar fkDruckZstFahrkarte;

	/**
	 *
	 * @see #fkDruckZstFahrkarte
	 */
	private Calendar fkDruckZstZuschlag;

	/**
	 * Methode prueft, ob eine Fahrkarte vorliegt, deren Drucksteuerkennung noch nicht gesetzt wurde. Perspektivisch wird damit entschieden, ob dies
	 * Fahrkarte im Storno zu behandeln ist.
	 */
	public boolean isFahrkarteStornierbar()
	{
		// The nested conditional yields true only when the ticket is not printable, a print
		// timestamp exists and FKDruck.isInStornoZeitraum accepts that timestamp for vdvServer; a
		// printable ticket or a missing timestamp gives false without calling FKDruck.
		return (!printableFahrkarte ? fkDruckZstFahrkarte != null ? FKDruck.isInStornoZeitraum(vdvServer, fkDruckZstFahrkarte) : false : false);
	}

	public int getBuchungsArt()
	{
		return buchungsArt;
	}

	public int getFwPs()
	{
		return fwPs;
	}

	public String getGepaeck()
	{
		return fgGepaeck;
	}

	public String getTarifzoneBezNach()
	{
		return tarifzoneNach;
	}

	public String getTarifzoneBezVon()
	{
		return tarifzoneVon;
	}

	public int getPersAnzOrig()
	{
		return fgPersOrig;
	}

	public int getPersAnz()
	{
		return fgPersAnz;
	}

	public double getTarifPreis()
	{
		return fgTarifPreis;
	}

	public double getPreisRueck()
	{
		return fgPreisRueck;
	}

	public int getPreisstufePs()
	{
		return preisstufePs;
	}

	public int getLfdNr()
	{
		return lfdNr;
	}

	public String getPreisStufeBez()
	{
		return preisstufeBez;
	}

	public String getFahrkarteBez()
	{
		// Dereferences fahrkarte, so setFahrkarte must have been given a non-null ticket; the
		// builder default is null.
		return fahrkarte.getFwb();
	}

	public int getPreisstufePsOrig()
	{
		return preisstufePsOrig;
	}

	public Fahrkarte getFahrkarte()
	{
		return fahrkarte;
	}

	public int getFahrkartePsOrig()
	{
		return fahrkartePsOrig;
	}

	public Fahrkarte getZuschlag()
	{
		return zuschlag;
	}

	public int getZuschlagPsOrig()
	{
		return zuschlagPsOrig;
	}

	public double getZuschlagPreis()
	{
		return zuschlagPreis;
	}

	public double getZuschlagPreisOrig()
	{
		return zuschlagPreisOrig;
	}

	/**
	 *
	 * @return {@code Drucksteuerkennung >= 0}
	 */
	public boolean isFahrkartePrintable()
	{
		return printableFahrkarte;
	}

	/**
	 *
	 * @return {@code Drucksteuerkennung >= 0}
	 */
	public boolean isZuschlagPrintable()
	{
		return printableZuschlag;
	}

	/**
	 * Methode prueft, ob FG so behandelt werden kann, dass eine weitere &Uuml;bergabe an DI nur Preisdifferenzversionen <i>originalerFahrpreis -
	 * aktuellerFahrpreis</i> bedarf.
	 *
	 * @return {@code fahrkartePsOrig > 0 && (zuschlag ist INVALID || zuschlagPsOrig > 0)}
	 */
	public boolean isChangeable()
	{
		// Example: a ticket built with setFahrkartePsOrig(-7) and copied through new Build(fg)
		// holds 7 here. The copy then counts as changeable if its surcharge is INVALID or also has
		// a positive original level, while an original level of 0 never does.
		return fahrkartePsOrig > 0 && (Fahrkarte.INVALID.isEqual(zuschlag) || zuschlagPsOrig > 0);
	}

	public boolean isZuschlagStornierbar()
	{
		// Same rule as isFahrkarteStornierbar, using the surcharge's print flag and timestamp.
		return (!printableZuschlag ? fkDruckZstZuschlag != null ? FKDruck.isInStornoZeitraum(vdvServer, fkDruckZstZuschlag) : false : false);
	}

	public Calendar getFkDruckZstFahrkarte()
	{
		return fkDruckZstFahrkarte;
	}

	public Calendar getFkDruckZstZuschlag()
	{
		return fkDruckZstZuschlag;
	}

	@Override
	public int hashCode()
	{
		// Combines exactly the fields that equals compares, multiplying by 31 at each step and
		// folding each double through its bit pattern; a field added to equals must be added here
		// too, or equal objects could hash differently.
		int result = fwPs;
		result = 31 * result + lfdNr;
		result = 31 * result + (fgGepaeck != null ? fgGepaeck.hashCode() : 0);
		result = 31 * result + fgPersOrig;
		result = 31 * result + fgPersAnz;
		long temp;
		temp = Double.doubleToLongBits(fgTarifPreis);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(fgPreisRueck);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(zuschlagPreis);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(zuschlagPreisOrig);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + preisstufePs;
		result = 31 * result + (preisstufeBez != null ? preisstufeBez.hashCode() : 0);
		result = 31 * result + (tarifzoneVon != null ? tarifzoneVon.hashCode() : 0);
		result = 31 * result + (tarifzoneNach != null ? tarifzoneNach.hashCode() : 0);
		result = 31 * result + preisstufePsOrig;
		result = 31 * result + (fahrkarte != null ? fahrkarte.hashCode() : 0);
		result = 31 * result + fahrkartePsOrig;
		result = 31 * result + (zuschlag != null ? zuschlag.hashCode() : 0);
		result = 31 * result + zuschlagPsOrig;
		result = 31 * result + buchungsArt;
		result = 31 * result + (fkDruckZstFahrkarte != null ? fkDruckZstFahrkarte.hashCode() : 0);
		result = 31 * result + (fkDruckZstZuschlag != null ? fkDruckZstZuschlag.hashCode() : 0);
		result = 31 * result + (vdvServer != null ? vdvServer.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		FG fg = (FG) o;

		if (fwPs != fg.fwPs)
			return false;
		if (lfdNr != fg.lfdNr)
			return false;
		if (fgPersOrig != fg.fgPersOrig)
			return false;
		if (fgPersAnz != fg.fgPersAnz)
			return false;
		// Double.compare treats NaN as equal to itself and tells 0.0 from -0.0, which matches the
		// doubleToLongBits hashing.
		if (Double.compare(fg.fgTarifPreis, fgTarifPreis) != 0)
			return false;
		if (Double.compare(fg.fgPreisRueck, fgPreisRueck) != 0)
			return false;
		if (Double.compare(fg.zuschlagPreis, zuschlagPreis) != 0)
			return false;
		if (Double.compare(fg.zuschlagPreisOrig, zuschlagPreisOrig) != 0)
			return false;
		if (preisstufePs != fg.preisstufePs)
			return false;
		if (preisstufePsOrig != fg.preisstufePsOrig)
			return false;
		if (fahrkartePsOrig != fg.fahrkartePsOrig)
			return false;
		if (zuschlagPsOrig != fg.zuschlagPsOrig)
			return false;
		if (buchungsArt != fg.buchungsArt)
			return false;
		if (fgGepaeck != null ? !fgGepaeck.equals(fg.fgGepaeck) : fg.fgGepaeck != null)
			return false;
		if (preisstufeBez != null ? !preisstufeBez.equals(fg.preisstufeBez) : fg.preisstufeBez != null)
			return false;
		if (tarifzoneVon != null ? !tarifzoneVon.equals(fg.tarifzoneVon) : fg.tarifzoneVon != null)
			return false;
		if (tarifzoneNach != null ? !tarifzoneNach.equals(fg.tarifzoneNach) : fg.tarifzoneNach != null)
			return false;
		if (fahrkarte != null ? !fahrkarte.equals(fg.fahrkarte) : fg.fahrkarte != null)
			return false;
		if (zuschlag != null ? !zuschlag.equals(fg.zuschlag) : fg.zuschlag != null)
			return false;
		if (fkDruckZstFahrkarte != null ? !fkDruckZstFahrkarte.equals(fg.fkDruckZstFahrkarte) : fg.fkDruckZstFahrkarte != null)
			return false;
		if (fkDruckZstZuschlag != null ? !fkDruckZstZuschlag.equals(fg.fkDruckZstZuschlag) : fg.fkDruckZstZuschlag != null)
			return false;
		return !(vdvServer != null ? !vdvServer.equals(fg.vdvServer) : fg.vdvServer != null);
	}

	@Override
	public String toString()
	{
		// Shows only a subset of the fields, so two unequal objects can print alike.
		return getClass().getSimpleName() + ": fwPs=" + fwPs + "; lfdNr=" + lfdNr + "; fgPersAnz=" + fgPersAnz + "; fgTarifPreis=" + fgTarifPreis +
				"; printableFahrkarte=" + printableFahrkarte + "; printableZuschlag=" + printableZuschlag;
	}

	public String getVdvServer()
	{
		return vdvServer;
	}

	/**
	 * Collects values through setters that each return this. build() applies the lfdNr rule and
	 * passes the builder to the private FG constructor. Call order matters for the person counts,
	 * and the print flags depend on the sign given to the original-level setters.
	 */
	public static class Build implements Builder<FG>
	{
		private int buchungsArt;
		private Fahrkarte fahrkarte;
		private int fahrkartePsOrig;

		private String fgGepaeck;
		private int fgPersAnz;
		/**
		 * -1 marks the original count as unset, so the first setPersonenAnzahl copies its value
		 * in.
		 */
		private int fgPersOrig = -1;
		private double fgPreisRueck;
		private double fgTarifPreis;

		private int fwPs;

		private int lfdNr;

		private int preisstufePs;
		private String preisstufeBez;
		private int preisstufePsOrig;

		private String tarifzoneNach;
		private String tarifzoneVon;

		private Fahrkarte zuschlag;
		private int zuschlagPsOrig;
		private double zuschlagPreis;
		private double zuschlagPreisOrig;
		private String vdvServer;

		private Calendar fkDruckZstFahrkarte;
		private Calendar fkDruckZstZuschlag;

		private boolean printableFahrkarte;

		private boolean printableZuschlag;

		public Build()
		{
		}

		/**
		 * Starts a new builder from an existing FG. The print timestamps are not copied: each is
		 * set to the current time only when the source ticket is not printable and still inside
		 * its storno period, and otherwise stays null.
		 */
		public Build(FG fg)
		{
			this.fahrkarte = fg.fahrkarte;
			this.fahrkartePsOrig = fg.fahrkartePsOrig;

			this.fgPersOrig = fg.fgPersOrig;
			this.fgGepaeck = fg.fgGepaeck;
			this.fgPersAnz = fg.fgPersAnz;
			this.fgPreisRueck = fg.fgPreisRueck;
			this.fgTarifPreis = fg.fgTarifPreis;

			this.fwPs = fg.fwPs;

			this.lfdNr = fg.lfdNr;

			this.preisstufePs = fg.preisstufePs;
			this.preisstufeBez = fg.preisstufeBez;
			this.preisstufePsOrig = fg.preisstufePsOrig;

			this.tarifzoneNach = fg.tarifzoneNach;
			this.tarifzoneVon = fg.tarifzoneVon;

			this.zuschlag = fg.zuschlag;
			this.zuschlagPsOrig = fg.zuschlagPsOrig;
			this.zuschlagPreis = fg.zuschlagPreis;
			this.zuschlagPreisOrig = fg.zuschlagPreisOrig;

			this.printableFahrkarte = fg.printableFahrkarte;
			this.printableZuschlag = fg.printableZuschlag;

			this.buchungsArt = fg.buchungsArt;

			this.vdvServer = fg.vdvServer;

			// Turns a negative original level into its positive value, for example -7 becomes 7.
			// The print flags were copied before this step and keep false, so the sign no longer
			// reflects the flag.
			if (fahrkartePsOrig < 0)
				fahrkartePsOrig *= -1;

			if (zuschlagPsOrig < 0)
				zuschlagPsOrig *= -1;

			// Asks the source FG, not this builder, because the builder's timestamps are still
			// null at this point; isFahrkarteStornierbar already includes the non-printable test.
			if (!fg.isFahrkartePrintable() && fg.isFahrkarteStornierbar())
				fkDruckZstFahrkarte = ESMFormat.now();

			if (!fg.isZuschlagPrintable() && fg.isZuschlagStornierbar())
				fkDruckZstZuschlag = ESMFormat.now();
		}

		public Build setZuschlagPreis(double zuschlagPreis)
		{
			this.zuschlagPreis = zuschlagPreis;
			return this;
		}

		public Build setZuschlagPreisOrig(double zuschlagPreisOrig)
		{
			this.zuschlagPreisOrig = zuschlagPreisOrig;
			return this;
		}

		/**
		 * The only way to set vdvServer, which the storno checks need.
		 */
		public Build setFwPs(int fwPs, String vdvServer)
		{
			this.fwPs = fwPs;
			this.vdvServer = vdvServer;
			return this;
		}

		public Build setLfdNr(int lfdNr)
		{
			this.lfdNr = lfdNr;
			return this;
		}

		public Build setFgGepaeck(String fgGepaeck)
		{
			this.fgGepaeck = fgGepaeck;
			return this;
		}

		/**
		 * Also fills the original count while it is still negative. Example: setPersonenAnzahl(3)
		 * then setPersonenAnzahl(2) leaves the original at 3; calling setPersonenAnzahlOrig(5)
		 * first keeps 5.
		 */
		public Build setPersonenAnzahl(int fgPersAnz)
		{
			this.fgPersAnz = fgPersAnz;
			if (fgPersOrig < 0)
				fgPersOrig = fgPersAnz;
			return this;
		}

		/**
		 * Setzt die originale Personenanzahl.
		 *
		 * @param fgPersOrig setzt original Personenanzahl
		 * @return dieses Build-Objekt
		 */
		public Build setPersonenAnzahlOrig(int fgPersOrig)
		{
			this.fgPersOrig = fgPersOrig;
			return this;
		}

		public Build setFGTarifPreis(double fgTarifPreis)
		{
			this.fgTarifPreis = fgTarifPreis;
			return this;
		}

		public Build setFGPreisRueck(double fgPreisRueck)
		{
			this.fgPreisRueck = fgPreisRueck;
			return this;
		}

		public Build setPreisstufePs(int preisstufePs)
		{
			this.preisstufePs = preisstufePs;
			return this;
		}

		public Build setPreisstufeBez(String preisstufeBez)
		{
			this.preisstufeBez = preisstufeBez;
			return this;
		}

		public Build setTarifzoneVon(String tarifzoneVon)
		{
			this.tarifzoneVon = tarifzoneVon;
			return this;
		}

		public Build setTarifzoneNach(String tarifzoneNach)
		{
			this.tarifzoneNach = tarifzoneNach;
			return this;
		}

		public Build setZuschlagPsOrig(int zuschlagPsOrig)
		{
			// A negative level marks the surcharge as not printable; 0 still counts as printable.
			this.printableZuschlag = zuschlagPsOrig >= 0;
			this.zuschlagPsOrig = zuschlagPsOrig;
			return this;
		}

		public Build setZuschlag(Fahrkarte zuschlag)
		{
			this.zuschlag = zuschlag;
			// Needs a non-null argument, since isZuschlag is called on it. A ticket that is
			// neither a surcharge nor the INVALID instance is still stored, and only an error
			// entry at LEVEL2 is written to the protocol.
			if (!zuschlag.isZuschlag() && zuschlag != Fahrkarte.INVALID)
			{
				SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL2, FG.class, "setZuschlag(..)", ESMProtokoll.Kenn.PROG,
						"ZuschlagFahrkarte ist kein Zuschlag! " + zuschlag, ESMProtokoll.Typ.FEHLER, null);
			}

			return this;
		}

		public Build setFahrkartePsOrig(int fahrkartePsOrig)
		{
			// Same sign rule as setZuschlagPsOrig: 0 or more is printable, a negative value is
			// not.
			this.printableFahrkarte = fahrkartePsOrig >= 0;
			this.fahrkartePsOrig = fahrkartePsOrig;
			return this;
		}

		public Build setFahrkarte(Fahrkarte fahrkarte)
		{
			this.fahrkarte = fahrkarte;
			return this;
		}

		public Build setPreisstufePsOrig(int preisstufePsOrig)
		{
			this.preisstufePsOrig = preisstufePsOrig;
			return this;
		}

		public Build setBuchungsArt(String buchungsArt)
		{
			// Maps the text through Buchart.getBuchart; build() may still replace the result when
			// lfdNr is above 200.
			this.buchungsArt = Buchart.getBuchart(buchungsArt);
			return this;
		}

		/**
		 * siehe {@link Buchart}
		 *
		 * @param buchungsArt entsprechende BuchungsArt
		 * @return dieses Build-Objekt
		 * @see Buchart
		 */
		public Build setBuchungsArt(int buchungsArt)
		{
			this.buchungsArt = buchungsArt;
			return this;
		}

		public Build setFkDruckZstFahrkarte(Calendar fkDruckZstFahrkarte)
		{
			this.fkDruckZstFahrkarte = fkDruckZstFahrkarte;
			return this;
		}

		public Build setFkDruckZstZuschlag(Calendar fkDruckZstZuschlag)
		{
			this.fkDruckZstZuschlag = fkDruckZstZuschlag;
			return this;
		}

		@Override
		public FG build()
		{
			// Overrides any booking kind set before: lfdNr 201 gives 4, while lfdNr 200 keeps the
			// set value. The change is written into the builder itself, so it remains if the
			// builder is used again.
			if (lfdNr > 200)
				buchungsArt = 4;

			return new FG(this);
		}
	}

	private FG(Build build)
	{
		this.fwPs = build.fwPs;

		this.vdvServer = build.vdvServer;

		this.lfdNr = build.lfdNr;
		// Trims only non-null text, so a null luggage value stays null.
		if (build.fgGepaeck != null)
		{
			this.fgGepaeck = build.fgGepaeck.trim();
		}

		this.fgPersOrig = build.fgPersOrig;
		this.fgPersAnz = build.fgPersAnz;
		this.fgTarifPreis = build.fgTarifPreis;
		this.fgPreisRueck = build.fgPreisRueck;

		this.zuschlagPreis = build.zuschlagPreis;
		this.zuschlagPreisOrig = build.zuschlagPreisOrig;

		this.preisstufePs = build.preisstufePs;

		this.preisstufeBez = build.preisstufeBez;
		this.tarifzoneVon = build.tarifzoneVon;
		this.tarifzoneNach = build.tarifzoneNach;

		this.preisstufePsOrig = build.preisstufePsOrig;

		// Fahrkarte and Calendar references are assigned rather than copied, so the FG shares
		// these objects with the builder and with any other FG built from it.
		this.fahrkarte = build.fahrkarte;
		this.fahrkartePsOrig = build.fahrkartePsOrig;

		this.zuschlag = build.zuschlag;
		this.zuschlagPsOrig = build.zuschlagPsOrig;

		// The flags are taken as the builder holds them and are not recomputed from the original
		// levels.
		this.printableFahrkarte = build.printableFahrkarte;
		this.printableZuschlag = build.printableZuschlag;

		this.buchungsArt = build.buchungsArt;

		this.fkDruckZstFahrkarte = build.fkDruckZstFahrkarte;
		this.fkDruckZstZuschlag = build.fkDruckZstZuschlag;
	}
}
