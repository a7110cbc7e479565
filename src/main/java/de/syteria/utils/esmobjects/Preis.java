/*
 * Price record that links a ticket, an origin and a destination tariff zone, a price level, a
 * tariff branch and a server to an amount. The builder collects these through chained setters.
 * build() checks the price level and both zones against their INVALID counterparts and returns
 * either a new Preis or the shared Preis.INVALID. Callers detect a rejected price by comparing
 * with Preis.INVALID, which toString also checks by identity.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.enums.FahrtArt;

import java.util.List;

/**
 * Objektrepräsentation eines ESM-Tarif-Preis-Datensatzes mit allen
 * für ein Waybill relevanten Informationen.
 */
public class Preis extends DefaultNullEquality<Preis> {
	/**
	 * Created by calling the constructor directly, because build() may return Preis.INVALID, which
	 * is still null while this initialiser runs. It carries amount -1.0 and a null tariff branch.
	 */
	public static final Preis INVALID = new Preis(new Build().setFahrkarte(Fahrkarte.INVALID).setNachTarifzone(Tarifzone.INVALID).setVonTarifZone(Tarifzone.INVALID).setTarifZweig(null).setPreisstufe(Preisstufe.INVALID).setPreis(-1.0, ""));
	private List<Tarifzone> voninv;
	private Tarifzone vonTarifZone;
	private Tarifzone nachTarifzone;
	private Preisstufe preisstufe;
	private Fahrkarte fahrkarte;
	private FahrtArt tarifZweig;
	private final String vdvServer;
	private double preis;

	private Preis(Build build) {
		this.vonTarifZone = build.vonTarifZone;
		this.nachTarifzone = build.nachTarifzone;
		this.preisstufe = build.preisstufe;
		this.fahrkarte = build.fahrkarte;
		this.tarifZweig = build.tarifZweig;
		this.vdvServer = build.vdvServer;
		this.preis = build.preis;
	}

	public Tarifzone getVonTarifZone() {
		return vonTarifZone;
	}

	public Tarifzone getNachTarifzone() {
		return nachTarifzone;
	}

	public Preisstufe getPreisstufe() {
		return preisstufe;
	}

	public Fahrkarte getFahrkarte() {
		return fahrkarte;
	}

	public String getVdvServer() {
		return vdvServer;
	}

	public FahrtArt getTarifZweig() {
		return tarifZweig;
	}

	/**
	 * Returns the amount passed to setPreis; for INVALID it is -1.0.
	 */
	public double getTarifPreis() {
		return preis;
	}

	@Override
	public int hashCode() {
		// Combines every field that equals compares with factor 31. The amount goes through
		// doubleToLongBits to match Double.compare in equals.
		int result = vdvServer != null ? vdvServer.hashCode() : 0;
		result = 31 * result + (vonTarifZone != null ? vonTarifZone.hashCode() : 0);
		result = 31 * result + (nachTarifzone != null ? nachTarifzone.hashCode() : 0);
		result = 31 * result + (preisstufe != null ? preisstufe.hashCode() : 0);
		result = 31 * result + (fahrkarte != null ? fahrkarte.hashCode() : 0);
		result = 31 * result + (tarifZweig != null ? tarifZweig.hashCode() : 0);
		long temp;
		temp = Double.doubleToLongBits(preis);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Preis preis1 = (Preis) o;

		if (Double.compare(preis1.preis, preis) != 0) return false;
		if (vdvServer != null ? !vdvServer.equals(preis1.vdvServer) : preis1.vdvServer != null) return false;
		if (vonTarifZone != null ? !vonTarifZone.equals(preis1.vonTarifZone) : preis1.vonTarifZone != null)
			return false;
		if (nachTarifzone != null ? !nachTarifzone.equals(preis1.nachTarifzone) : preis1.nachTarifzone != null)
			return false;
		if (preisstufe != null ? !preisstufe.equals(preis1.preisstufe) : preis1.preisstufe != null) return false;
		if (fahrkarte != null ? !fahrkarte.equals(preis1.fahrkarte) : preis1.fahrkarte != null) return false;
		// Compared by reference, so two prices match only with the same FahrtArt instance or both
		// null.
		return tarifZweig == preis1.tarifZweig;
	}

	@Override
	public String toString() {
		if (this == Preis.INVALID) return "INVALID";
		// Price level, tariff branch and server are not printed. Each zone and the ticket appear
		// through their own toString inside brackets.
		return getClass().getSimpleName() + ": " + "vonTarifZone=[" + vonTarifZone + "]; nachTarifzone=[" + nachTarifzone + "]; fahrkarte=[" + fahrkarte + "]; preis=" + preis;
	}

	public static class Build implements Builder<Preis> {
		private Tarifzone vonTarifZone;
		private Tarifzone nachTarifzone;
		private Preisstufe preisstufe;
		private Fahrkarte fahrkarte;
		private FahrtArt tarifZweig;
		private double preis;
		public String vdvServer;

		public Build setVonTarifZone(Tarifzone vonTz) {
			this.vonTarifZone = vonTz;
			return this;
		}

		public Build setNachTarifzone(Tarifzone nachTz) {
			this.nachTarifzone = nachTz;
			return this;
		}

		public Build setPreisstufe(Preisstufe preisstufe) {
			this.preisstufe = preisstufe;
			return this;
		}

		public Build setFahrkarte(Fahrkarte fk) {
			this.fahrkarte = fk;
			return this;
		}

		public Build setTarifZweig(FahrtArt tzw) {
			this.tarifZweig = tzw;
			return this;
		}

		/**
		 * Amount and server are set together. The builder's public vdvServer field may also be
		 * assigned directly.
		 */
		public Build setPreis(double preis, String vdvServer) {
			this.preis = preis;
			this.vdvServer = vdvServer;
			return this;
		}

		@Override
		public Preis build() {
			// The ticket and tariff branch are not checked, so Fahrkarte.INVALID with valid zones
			// and level still yields a new Preis. An invalid zone or price level yields the one
			// shared INVALID instance, not a fresh object.
			return (noInvalids(this)) ? new Preis(this) : Preis.INVALID;
		}

		private boolean noInvalids(Preis.Build build) {
			// Reads the fields of this builder. isEqual is the NullEquality comparison, which is
			// true when both objects are equal; all three checks must be false for a new Preis to
			// be built.
			return (!Preisstufe.INVALID.isEqual(this.preisstufe) && !Tarifzone.INVALID.isEqual(this.vonTarifZone) && !Tarifzone.INVALID.isEqual(this.nachTarifzone));
		}

		@Override
		public String toString() {
			// Same layout as Preis.toString, except that getSimpleName gives the builder's class
			// name as the prefix.
			return getClass().getSimpleName() + ": " + "vonTarifZone=[" + vonTarifZone + "]; nachTarifzone=[" + nachTarifzone + "]; fahrkarte=[" + fahrkarte + "]; preis=" + preis;
		}
	}
}
