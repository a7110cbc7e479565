/*
 * Immutable stop record built through its nested Build class. It holds ids, a name, coordinates
 * and a read-only list of Haltepunkt entries. Build either copies an existing Haltestelle or,
 * through its no-argument constructor, starts from INVALID's values. Chained setters then
 * overwrite single fields, and build() passes the builder to the private constructor. equals and
 * hashCode identify a stop by its ids, name, server and coordinates. They leave out korridorPs,
 * haltepunkte and the formatter, and toString uses an optional formatter when one is set.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.formatter.DataObjectFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Objektrepräsentation einer Haltestelle
 */
public class Haltestelle extends DefaultNullEquality<Haltestelle> {
	/**
	 * Created through the private Build(boolean), so it does not rely on itself while the class
	 * initialises. Its gemeindeId, ortsteilId and korridorPs keep the builder defaults of -1, and
	 * its haltepunkte list is empty and immutable.
	 */
	public static final Haltestelle INVALID = new Build(false).bezeichnung("INVALID").ps(-1, "").nr(-1).breite(0.0).laenge(0.0).build();


	/**
	 * Public and can be set after construction. When it is non-null, toString delegates to it for
	 * every instance except INVALID.
	 */
	public DataObjectFormatter<Haltestelle> formatter = null;
	private int id;
	private int nr;
	private String bezeichnung;
	private final String vdvServer;
	private int gemeindeId;
	private int ortsteilId;
	private int korridorPs;
	private double laenge;
	private double breite;
	private List<Haltepunkt> haltepunkte;

	private Haltestelle(Build build) {
		this.id = build.id;
		this.nr = build.nr;
		this.bezeichnung = build.bezeichnung;
		this.vdvServer = build.vdvServer;
		this.gemeindeId = build.gemeindeId;
		this.ortsteilId = build.ortsteilId;
		this.korridorPs = build.korridorPs;
		this.laenge = build.laenge;
		this.breite = build.breite;
		// The list is a read-only view of the builder's list, not a copy. Any addHaltepunkt call
		// on the same builder after build() therefore still shows up here.
		this.haltepunkte = Collections.unmodifiableList(build.haltepunkte);
	}

	public int getPs() {
		return id;
	}

	public int getKorridorPs() {
		return korridorPs;
	}

	public String getVdvServer() {
		return vdvServer;
	}

	public int getNr() {
		return nr;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public int getGemeindeId() {
		return gemeindeId;
	}

	public int getOrtsteilId() {
		return ortsteilId;
	}

	public double getBreite() {
		return breite;
	}

	public double getLaenge() {
		return laenge;
	}

	public List<Haltepunkt> getHaltepunkte() {
		return haltepunkte;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, combined with factor 31. The doubles go through
		// doubleToLongBits, so NaN and the two signed zeros hash the same way Double.compare
		// treats them in equals.
		int result = id;
		result = 31 * result + (vdvServer != null ? vdvServer.hashCode() : 0);
		result = 31 * result + nr;
		result = 31 * result + (bezeichnung != null ? bezeichnung.hashCode() : 0);
		result = 31 * result + gemeindeId;
		result = 31 * result + ortsteilId;
		long temp;
		temp = Double.doubleToLongBits(laenge);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(breite);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Haltestelle that = (Haltestelle) o;

		if (id != that.id) return false;
		if (nr != that.nr) return false;
		if (gemeindeId != that.gemeindeId) return false;
		if (ortsteilId != that.ortsteilId) return false;
		if (Double.compare(that.laenge, laenge) != 0) return false;
		if (Double.compare(that.breite, breite) != 0) return false;
		if (vdvServer != null ? !vdvServer.equals(that.vdvServer) : that.vdvServer != null) return false;
		return bezeichnung != null ? bezeichnung.equals(that.bezeichnung) : that.bezeichnung == null;
	}

	@Override
	public String toString() {
		// This is an identity check, so only the shared INVALID instance prints just its name. An
		// equal copy goes on to the formatter or the default text.
		if (Haltestelle.INVALID == this) return bezeichnung;

		if (formatter != null) return formatter.format(this);

		return "id=" + id + ", nr=" + nr + ", bezeichnung=" + bezeichnung + ", gemeindeId=" + gemeindeId + ", ortsteilId=" + ortsteilId;
	}

	public static class Build implements Builder<Haltestelle> {
		private int id;
		private int nr;
		private String bezeichnung;
		private String vdvServer;
		private int gemeindeId = -1;
		private int ortsteilId = -1;
		private double laenge = 0.0;
		private double breite = 0.0;
		private int korridorPs = -1;
		private List<Haltepunkt> haltepunkte;

		/**
		 * Copies every field that equals compares, but not korridorPs, which stays -1 until
		 * korridorPs(...) is called. It does not copy the stop points either: the copy starts with
		 * an empty, growable list.
		 */
		public Build(Haltestelle norm) {
			this.id = norm.id;
			this.nr = norm.nr;
			this.bezeichnung = norm.bezeichnung;
			this.gemeindeId = norm.gemeindeId;
			this.ortsteilId = norm.ortsteilId;
			this.laenge = norm.laenge;
			this.breite = norm.breite;
			this.vdvServer = norm.vdvServer;
			haltepunkte = new ArrayList<Haltepunkt>();
		}

		/**
		 * Used only for INVALID. The empty list is immutable, so calling addHaltepunkt on this
		 * builder would throw UnsupportedOperationException.
		 */
		private Build(boolean inval) {
			haltepunkte = Collections.emptyList();
		}

		/**
		 * Starts from INVALID's values, for example id -1, nr -1 and bezeichnung "INVALID". Any
		 * field that is not set afterwards keeps these markers.
		 */
		public Build() {
			this(INVALID);
		}

		/**
		 * Sets the id together with the server it belongs to; getPs later returns this id.
		 */
		public Build ps(int id, String vdvServer) {
			this.id = id;
			this.vdvServer = vdvServer;
			return this;
		}

		public Build nr(int nr) {
			this.nr = nr;
			return this;
		}

		public Build korridorPs(int korridorPs) {
			this.korridorPs = korridorPs;
			return this;
		}

		public Build bezeichnung(String bezeichnung) {
			this.bezeichnung = bezeichnung;
			return this;
		}

		public Build addHaltepunkt(Haltepunkt hp) {
			this.haltepunkte.add(hp);
			return this;
		}

		/**
		 * Stores the value in gemeindeId, the field that getGemeindeId returns and equals
		 * compares.
		 */
		public Build gemeindePs(int gemeindeId) {
			this.gemeindeId = gemeindeId;
			return this;
		}

		public Build ortsteilPs(int ortsteilId) {
			this.ortsteilId = ortsteilId;
			return this;
		}

		public Build laenge(double laenge) {
			this.laenge = laenge;
			return this;
		}

		public Build breite(double breite) {
			this.breite = breite;
			return this;
		}

		@Override
		public Haltestelle build() {
			return new Haltestelle(this);
		}

	}
}
