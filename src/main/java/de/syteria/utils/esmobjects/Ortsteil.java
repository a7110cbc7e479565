/*
 * District record with an id, a parent municipality id, a server and a name, created directly by
 * constructor. A formatter can optionally be passed in to control toString.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.formatter.DataObjectFormatter;

public class Ortsteil {
	/**
	 * Public and not final, so it can be reassigned. Its id and gemeindeId are both 0.
	 */
	public static Ortsteil INVALID = new Ortsteil(0, 0, "", "INVALID");

	/**
	 * Set only by the five-argument constructor. equals and hashCode ignore it.
	 */
	private DataObjectFormatter<Ortsteil> formatter = null;

	private final int id;
	private final int gemeindeId;
	private final String vdvServer;
	private final String bezeichnung;

	public Ortsteil(int id, int gemeindeId, String vdvServer, String bezeichnung) {
		this.id = id;
		this.gemeindeId = gemeindeId;
		this.vdvServer = vdvServer;
		this.bezeichnung = bezeichnung;
	}


	public Ortsteil(int id, int gemeindeId, String vdvServer, String bezeichnung, DataObjectFormatter<Ortsteil> fm) {
		// Reuses the four-argument constructor for the data fields, then attaches the formatter.
		this(id, gemeindeId, vdvServer, bezeichnung);
		this.formatter = fm;
	}

	public int getPs() {
		return id;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public String getVdvServer() {
		return vdvServer;
	}

	public int getGemeindeId() {
		return gemeindeId;
	}

	@Override
	public int hashCode() {
		int result = id;
		result = 31 * result + gemeindeId;
		result = 31 * result + (bezeichnung != null ? bezeichnung.hashCode() : 0);
		result = 31 * result + (vdvServer != null ? vdvServer.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Ortsteil ortsteil = (Ortsteil) o;

		if (id != ortsteil.id) return false;
		if (gemeindeId != ortsteil.gemeindeId) return false;
		if (bezeichnung != null ? !bezeichnung.equals(ortsteil.bezeichnung) : ortsteil.bezeichnung != null)
			return false;
		return vdvServer != null ? vdvServer.equals(ortsteil.vdvServer) : ortsteil.vdvServer == null;
	}

	@Override
	public String toString() {
		if (this.formatter != null) return this.formatter.format(this);
		// Without a formatter, for example, id 5, gemeindeId 2 and name "Nord" give "5: Nord
		// (parendId=2)".
		return id + ": " + bezeichnung + " (parendId=" + gemeindeId + ")";
	}
}
