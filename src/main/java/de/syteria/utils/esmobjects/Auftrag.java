/*
 * Holds one order (Auftrag) and builds it through the nested Build class, which collects the
 * values and tracks in a name set which of them were never set. Build.build() writes a LEVEL1
 * protocol entry listing any still-missing names, but it still creates the object. Start and end
 * times, stop names and the line are read from the first and last FW when those exist; otherwise
 * the plain von and nach strings are used. filterfirstAndLast picks those two FWs by Kurs order.
 * The INVALID sentinel is what toString() compares against.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.AuftragStatus;
import de.syteria.utils.enums.AuftragUeberStatus;
import de.syteria.utils.enums.FahrtArt;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.log.ESMProtokoll;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Auftrag extends DefaultNullEquality<Auftrag> {

	/**
	 * Every name tracked by the builder is set here, so building INVALID logs nothing; fahrtart
	 * keeps the builder default L. equals ignores auftragEnde, fahrtart, von, nach and unternBez,
	 * so any Auftrag that matches INVALID on the remaining fields also counts as INVALID.
	 */
	public static final Auftrag INVALID = new Auftrag.Build(-1) //
			.vdvServer("") //
			.firstFw(FW.INVALID).lastFw(FW.INVALID) //
			.fzPs(0).auftragZaehler(0).auftragSollKm(0)//
			.auftragTaxameter(0.0).auftragBesetztKm(0.0) //
			.auftragBeginn(ESMFormat.defaultMinTime()) //
			.auftragEnde(ESMFormat.defaultMinTime()).auftragPers(0) //
			.auftragStatus(AuftragStatus.L) //
			.auftragVersand(ESMFormat.defaultMinTime()) //
			.eigenesFahrzeug(false)//
			.fahrerBestaetigung(false).ueberStatus(AuftragUeberStatus.MINUS)//
			.von("") //
			.nach("") //
			.unternBez("") //
					.build();

	private FW first = null;
	private FW last = null;
	private AuftragStatus status = null;
	private boolean fahrerBestaetigung = false;
	private int fzPs = 0;
	private boolean isEigenesFahrzeug = false;
	private int auftragPs;
	private Calendar auftragBeginn;
	private Calendar auftragEnde;
	private int auftragPers;
	private Calendar auftragVersand;
	private String vdvServerId;
	private AuftragUeberStatus ueberStatus;
	private int sollKm;
	private double besetztKm;
	private double taxameter;
	private int auftragZaehler;
	private FahrtArt fahrtart;
	private String von;
	private String nach;
	private String unternBez;

	/**
	 * Copies the builder's fields one to one. The Calendar and FW references are shared with the
	 * builder, not copied.
	 */
	private Auftrag(Build b) {
		this.auftragPs = b.auftragPs;
		this.auftragBeginn = b.auftragBeginn;
		this.auftragEnde = b.auftragEnde;
		this.auftragPers = b.auftragPers;
		this.auftragVersand = b.auftragVersand;
		this.status = b.status;
		this.vdvServerId = b.vdvServer;
		this.ueberStatus = b.ueberStatus;
		this.fahrerBestaetigung = b.fahrerBestaetigung;
		this.first = b.first;
		this.last = b.last;
		this.fzPs = b.fzPs;
		this.sollKm = b.sollKm;
		this.besetztKm = b.besetztKm;
		this.taxameter = b.taxameter;
		this.isEigenesFahrzeug = b.isEigenesFahrzeug;
		this.auftragZaehler = b.auftragZaehler;
		this.fahrtart = b.fahrtart;
		this.von = b.von;
		this.nach = b.nach;
		this.unternBez = b.unternBez;
	}

	public int getAuftragZaehler() {
		return auftragZaehler;
	}

	public String getUnternBez() {
		return unternBez;
	}

	/**
	 * Comes from the first FW's departure and is null when there is no first FW. It is independent
	 * of the stored auftragBeginn.
	 */
	public Calendar getStart() {
		return first == null ? null : first.getFwAb();
	}

	public FahrtArt getFahrtart() {
		return fahrtart;
	}

	public Calendar getEnde() {
		return last == null ? null : last.getFwAn();
	}

	/**
	 * Compares only calendar day and year, so the time of day is ignored and auftragBeginn must
	 * not be null. Example: now is 31 Dec of year Y and the begin is 1 Jan of Y+1; the year is
	 * greater, so the result is true. A begin later on the same day gives false.
	 */
	public boolean beginsOnFutureDay() {
		boolean b = false;
		Calendar jetzt = ESMFormat.now();
		if ((auftragBeginn.get(Calendar.DAY_OF_YEAR) > jetzt
				.get(Calendar.DAY_OF_YEAR)
				&& auftragBeginn.get(Calendar.YEAR) == jetzt.get(Calendar.YEAR))
				|| (auftragBeginn.get(Calendar.YEAR) > jetzt
						.get(Calendar.YEAR)))
			b = true;
		return b;
	}

	/**
	 * Der FW-Hpkt-Bezeichner &quot;von&quot;.
	 * 
	 * @return String
	 */
	public String getHpktBezVon() {
		// A first FW always takes priority over the von string, and a null von is returned as "".
		return first == null ? (von == null ? "" : von) : first.getHpktBezVon();
	}

	/**
	 * Der FW-Hpkt-Bezeichner &quot;nach&quot;.
	 * 
	 * @return String
	 */
	public String getHpktBezNach() {
		return last == null ? (nach == null ? "" : nach) : last.getHpktBezNach();
	}

	public double getBesetztKm() {
		return besetztKm;
	}

	public double getTaxameter() {
		return taxameter;
	}

	public boolean isVorschau() {
		return status == AuftragStatus.V;
	}

	/**
	 * liefert einen Schalter, ob es sich um einen für eine Filiale &quot;sichtbaren
	 * Auftrag&quot;
	 * 
	 * @return weder &quot;Vorschau&quot; noch die Status &quot;BLANC&quot;,
	 *         &quot;?&quot;, &quot;AR&quot;, &quot;AB&quot;; Überstatus leer,
	 *         &quot;-&quot; oder &quot;G&quot;
	 */
	public boolean isAuftragPlus() {
		// Visible only when the status is none of V, BLANC, QUESTIONMARK, AR or AB, and
		// ueberStatus is null, MINUS or G. Example: status L with ueberStatus G gives true; status
		// AR gives false whatever the ueberStatus.
		boolean b
				= !(status == AuftragStatus.V || status == AuftragStatus.BLANC
				|| status == AuftragStatus.QUESTIONMARK
				|| status == AuftragStatus.AR || status == AuftragStatus.AB)
				&& (ueberStatus == null || ueberStatus == AuftragUeberStatus.MINUS || ueberStatus == AuftragUeberStatus.G);
		//
		// Bei Comdis bzw. mobiler Zentrale gilt auch PS==0 mit Status "?" als sichtbar
		//
		if (SyteriaFactory.iscomdis() || ESMInit.getInstance().isMobileZentraleSelected()) {
			// This can only turn false into true. An order with fzPs 0 and status QUESTIONMARK
			// becomes visible even when its ueberStatus would otherwise exclude it.
			b = (fzPs == 0 && status == AuftragStatus.QUESTIONMARK) || b;
		}

		return b;
	}

	public String getLinie() {

		String linie = null;
		// Prefers the first FW's line and falls back to the last FW. It returns null when neither
		// FW is present.
		if (first != null || last != null) {
			linie = first != null ? first.getLinie() : last.getLinie();
		}
		return linie;
	}

	public Calendar getAuftragBeginn() {
		return auftragBeginn;
	}

	public Calendar getAuftragEnde() {
		return auftragEnde;
	}

	public int getAuftragPs() {
		return auftragPs;
	}

	public boolean isEigenesFahrzeug() {
		return isEigenesFahrzeug;
	}

	public int getFzPs() {
		return fzPs;
	}

	public String getVdvServer() {
		return vdvServerId;
	}

	public AuftragStatus getAuftragStatus() {
		return status;
	}

	public int getAuftragPersonenAnzahl() {
		return auftragPers;
	}

	public AuftragUeberStatus getUeberStatus() {
		return ueberStatus;
	}

	public FW getFirstFw() {
		return first;
	}

	public FW getLastFw() {
		return last;
	}

	public Calendar getAuftragVersand() {
		return auftragVersand;
	}

	public int getSollKm() {
		return sollKm;
	}

	public boolean hasFahrerBestaetigung() {
		return fahrerBestaetigung;
	}

	@Override
	public int hashCode() {
		// Mixes exactly the fields that equals compares, so equal objects get equal hashes.
		// Booleans contribute 1231 or 1237, and doubles fold the upper and lower halves of their
		// bit pattern.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((auftragBeginn == null) ? 0 : auftragBeginn.hashCode());
		result = prime * result + auftragPers;
		result = prime * result + auftragPs;
		result = prime * result + ((vdvServerId == null) ? 0 : vdvServerId.hashCode());
		result = prime * result + ((auftragVersand == null) ? 0 : auftragVersand.hashCode());
		result = prime * result + auftragZaehler;
		long temp = Double.doubleToLongBits(besetztKm);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + (fahrerBestaetigung ? 1231 : 1237);
		result = prime * result + ((first == null) ? 0 : first.hashCode());
		result = prime * result + fzPs;
		result = prime * result + (isEigenesFahrzeug ? 1231 : 1237);
		result = prime * result + ((last == null) ? 0 : last.hashCode());
		result = prime * result + sollKm;
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		temp = Double.doubleToLongBits(taxameter);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((ueberStatus == null) ? 0 : ueberStatus.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Auftrag other = (Auftrag) obj;
		if (auftragBeginn == null) {
			if (other.auftragBeginn != null)
				return false;
		} else if (!auftragBeginn.equals(other.auftragBeginn))
			return false;
		if (auftragPers != other.auftragPers)
			return false;
		if (auftragPs != other.auftragPs)
			return false;
		if (vdvServerId == null) {
			if (other.vdvServerId != null)
				return false;
		} else if (!vdvServerId.equals(other.vdvServerId))
			return false;
		if (auftragVersand == null) {
			if (other.auftragVersand != null)
				return false;
		} else if (!auftragVersand.equals(other.auftragVersand))
			return false;
		if (auftragZaehler != other.auftragZaehler)
			return false;
		// Bitwise comparison makes NaN equal to NaN and keeps 0.0 distinct from -0.0, consistent
		// with hashCode.
		if (Double.doubleToLongBits(besetztKm) != Double.doubleToLongBits(other.besetztKm))
			return false;
		if (fahrerBestaetigung != other.fahrerBestaetigung)
			return false;
		if (first == null) {
			if (other.first != null)
				return false;
		} else if (!first.equals(other.first))
			return false;
		if (fzPs != other.fzPs)
			return false;
		if (isEigenesFahrzeug != other.isEigenesFahrzeug)
			return false;
		if (last == null) {
			if (other.last != null)
				return false;
		} else if (!last.equals(other.last))
			return false;
		if (sollKm != other.sollKm)
			return false;
		if (status != other.status)
			return false;
		if (Double.doubleToLongBits(taxameter) != Double.doubleToLongBits(other.taxameter))
			return false;
		return !(ueberStatus != other.ueberStatus);
	}

	@Override
	public String toString() {
		String s = "Invalid Auftrag";
		// Any object equal to INVALID, by the reduced field set of equals, prints as "Invalid
		// Auftrag".
		if (!INVALID.equals(this)) {
			s = "AuftragPs: "
					+ auftragPs + ": ";
			// The route form needs both FWs. With only one or none, it falls back to the begin
			// time and the number of persons.
			if (first != null && last != null) {
				s += first.getHpktBezVon() + "(" + ESMFormat.esmZeitDe(first.getFwAb()) + ") --> "
						+ last.getHpktBezNach() + "("
						+ ESMFormat.esmZeitDe(last.getFwAn()) + ")";
			} else
				s += "auftragBeginn: " + ESMFormat.esmZeitDe(auftragBeginn) + "; personen: " + auftragPers;
		}

		return s;
	}

	/**
	 * Setters return the builder for chaining. Each tracked setter removes its name from gesetzt,
	 * so build() can report what was left out.
	 */
	public static class Build implements Builder<Auftrag> {

		private int auftragPs;
		private Calendar auftragBeginn;
		private Calendar auftragEnde;
		private int auftragPers;
		private Calendar auftragVersand;
		private String vdvServer;
		private AuftragUeberStatus ueberStatus;
		private int sollKm;
		private int auftragZaehler;
		private double taxameter;
		private double besetztKm;
		private String von;
		private String nach;
		private String unternBez;
		private FahrtArt fahrtart = FahrtArt.L;

		private AuftragStatus status = null;
		private boolean fahrerBestaetigung = false;
		private FW first = null;
		private FW last = null;
		private int fzPs = 0;
		private boolean isEigenesFahrzeug = false;

		/**
		 * Names of the fields not yet set. The set starts full and shrinks with every setter call.
		 */
		private Set<String> gesetzt;

		public Build(int auftragPs) {
			this.auftragPs = auftragPs;
			// Nineteen names are tracked. auftragPs is not among them because the constructor
			// always supplies it, and fahrtart is not tracked because it defaults to L.
			gesetzt = new HashSet<String>(Arrays.asList("auftragBeginn", "auftragEnde",
					"auftragVersand", "auftragPers", "status", "vdvServer", "fahrerBestaetigung", "ueberStatus", "first",
					"last", "fzPs", "isEigenesFahrzeug",
					"auftragZaehler", "sollKm", "taxameter", "besetztKm", "von", "nach", "unternBez"));
		}

		public Build(Auftrag copy) {
			this(copy, -1);
		}

		public Build(Auftrag copy, int auftragPs) {
			// A negative auftragPs means the copy's own number is kept. For example, Build(copy)
			// passes -1.
			this(auftragPs < 0 ? copy.auftragPs : auftragPs);

			// The three Calendars are cloned, so changing times on the new builder leaves the copy
			// untouched. They must be non-null in the copy; the FW references are shared.
			auftragBeginn((Calendar) copy.auftragBeginn.clone());
			auftragEnde((Calendar) copy.auftragEnde.clone());
			auftragVersand((Calendar) copy.auftragVersand.clone());
			auftragPers(copy.auftragPers);
			auftragStatus(copy.status);
			vdvServer(copy.vdvServerId);
			fahrerBestaetigung(copy.fahrerBestaetigung);
			ueberStatus(copy.ueberStatus);
			firstFw(copy.first);
			lastFw(copy.last);
			fzPs(copy.fzPs);
			auftragZaehler(copy.auftragZaehler);
			auftragSollKm(copy.sollKm);
			eigenesFahrzeug(copy.isEigenesFahrzeug);
			auftragBesetztKm(copy.besetztKm);
			auftragTaxameter(copy.taxameter);
			von(copy.von);
			nach(copy.nach);
			unternBez(copy.unternBez);
			fahrtArt(copy.fahrtart);

		}

		public Build auftragBeginn(Calendar v) {
			auftragBeginn = v;
			gesetzt.remove("auftragBeginn");
			return this;
		}

		public Build auftragEnde(Calendar v) {
			auftragEnde = v;
			gesetzt.remove("auftragEnde");
			return this;
		}

		public Build auftragVersand(Calendar v) {
			auftragVersand = v;
			gesetzt.remove("auftragVersand");
			return this;
		}

		public Build auftragPers(int v) {
			auftragPers = v;
			gesetzt.remove("auftragPers");
			return this;
		}

		public Build auftragStatus(AuftragStatus status) {
			this.status = status;
			gesetzt.remove("status");
			return this;
		}

		public Build vdvServer(String vdvS) {
			vdvServer = vdvS;
			gesetzt.remove("vdvServer");
			return this;
		}

		public Build von(String von) {
			this.von = von;
			gesetzt.remove("von");
			// A von string without a first FW counts as the departure endpoint, so "first" is no
			// longer reported as missing. firstFw likewise clears "von".
			if(first == null) {
				gesetzt.remove("first");
			}
			return this;
		}

		public Build nach(String nach) {
			this.nach = nach;
			gesetzt.remove("nach");
			if(last == null) {
				gesetzt.remove("last");
			}
			return this;
		}

		public Build unternBez(String unternBez) {
			this.unternBez = unternBez;
			gesetzt.remove("unternBez");
			return this;
		}

		public Build fahrerBestaetigung(boolean fb) {
			fahrerBestaetigung = fb;
			gesetzt.remove("fahrerBestaetigung");
			return this;
		}

		public Build ueberStatus(AuftragUeberStatus status) {
			ueberStatus = status;
			gesetzt.remove("ueberStatus");
			return this;
		}

		public Build firstFw(FW v) {
			first = v;
			gesetzt.remove("first");
			gesetzt.remove("von");
			return this;
		}

		public Build lastFw(FW v) {
			last = v;
			gesetzt.remove("last");
			gesetzt.remove("nach");
			return this;
		}

		public Build fzPs(int v) {
			fzPs = v;
			gesetzt.remove("fzPs");
			return this;
		}

		public Build auftragZaehler(int v) {
			auftragZaehler = v;
			gesetzt.remove("auftragZaehler");
			return this;
		}

		public Build auftragSollKm(int v) {
			sollKm = v;
			gesetzt.remove("sollKm");
			return this;
		}

		public Build eigenesFahrzeug(boolean b) {
			isEigenesFahrzeug = b;
			gesetzt.remove("isEigenesFahrzeug");
			return this;
		}

		public Build auftragBesetztKm(double km) {
			besetztKm = km;
			gesetzt.remove("besetztKm");
			return this;
		}

		public Build auftragTaxameter(double v) {
			taxameter = v;
			gesetzt.remove("taxameter");
			return this;
		}

		/**
		 * Does not touch gesetzt, so leaving it unset is never logged.
		 */
		public Build fahrtArt(FahrtArt art) {
			fahrtart = art;
			return this;
		}

		public Build auftragBeginn(long v) {
			// The Calendar from ESMFormat.now() only serves as a carrier; setTimeInMillis replaces
			// its instant with the given epoch milliseconds.
			Calendar cal = ESMFormat.now();
			cal.setTimeInMillis(v);
			return auftragBeginn(cal);
		}

		public Build auftragEnde(long v) {
			Calendar cal = ESMFormat.now();
			cal.setTimeInMillis(v);
			return auftragEnde(cal);

		}

		public Build auftragVersand(long v) {
			Calendar cal = ESMFormat.now();
			cal.setTimeInMillis(v);
			return auftragVersand(cal);
		}

		@Override
		public Auftrag build() {
			// The Throwable records the caller's stack in the protocol. The object is still built,
			// with 0, false or null in the unset fields.
			if (!gesetzt.isEmpty())
				SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, Auftrag.class, "build()",
						ESMProtokoll.Kenn.PROG, "Nicht alle Werte gesetzt: " + gesetzt,
						new Throwable("Nicht gesetzte Werte: " + gesetzt));

			return new Auftrag(this);
		}

		/**
		 * Setzt erste und letzte FW nach Kurs-Reihenfolge, FWs mit Status
		 * &quot;L&quot; werden ignoriert.
		 * 
		 * @param fws
		 * @return Build
		 */
		public Build filterfirstAndLast(List<FW> fws) {

			// Each non-L FW is registered twice in a map keyed by Kurs: at its AbKurs as departure
			// and at its AnKurs as arrival. A later FW with the same Kurs overwrites the earlier
			// one. The TreeSet then orders the Kurse ascending. Example: A runs from Kurs 3 to 5
			// and B from 5 to 8. The map becomes 3→A, 5→B, 8→B, the order is 3, 5, 8, and so first
			// is A and last is B.
			TreeSet<Integer> kurse = new TreeSet<Integer>();
			Map<Integer, FwWrapper> aufrichtigeFws = new HashMap<>();
			List<FwWrapper> u = new ArrayList<>();

			for (FW lFw : fws) {
				if (lFw.getFwStatus() != FW.FwStatus.L) {
					aufrichtigeFws.put(lFw.getAbKurs(), new FwWrapper(lFw, true));
					kurse.add(lFw.getAbKurs());

					aufrichtigeFws.put(lFw.getAnKurs(), new FwWrapper(lFw, false));
					kurse.add(lFw.getAnKurs());
				}
			}

			for (Integer i : kurse) {
				u.add(aufrichtigeFws.get(i));
			}

			// When every FW has status L, the first list element becomes both first and last. The
			// list must therefore not be empty.
			FW f = fws.get(0);
			FW l = fws.get(0);
			if (u.size() > 0) {
				f = u.get(0).getFw();
				l = u.get(u.size() - 1).getFw();
			}

			firstFw(f);
			lastFw(l);

			// The begin is taken from the chosen first FW's departure only if auftragBeginn was
			// not set beforehand. Calling auftragBeginn earlier keeps that value.
			if (gesetzt.contains("auftragBeginn"))
				auftragBeginn(f.getFwAb());
			return this;
		}

	}

}
