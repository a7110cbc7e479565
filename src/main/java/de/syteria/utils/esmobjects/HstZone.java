/*
 * Immutable link between a stop and a tariff zone, for one tariff branch and one zone epoch,
 * tagged with its server. The builder keeps a set of required field names and removes a name each
 * time the matching setter runs. build() creates the object only once that set is empty. equals
 * and hashCode cover all five fields.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.enums.FahrtArt;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Objektrepräsentation eines Haltestellen-Zonen-Objektes
 */
public class HstZone {
	private FahrtArt tarifZweig;
	private int haltestellenId;
	private final String vdvServer;
	private int tarifzoneId;
	private int zoneEpocheId;

	private HstZone(Build build) {
		tarifZweig = build.tarifZweig;
		haltestellenId = build.haltestellenId;
		vdvServer = build.vdvServer;
		tarifzoneId = build.tarifzoneId;
		zoneEpocheId = build.zoneEpocheId;
	}

	public FahrtArt getTarifZweig() {
		return tarifZweig;
	}

	public int getZoneEpocheId() {
		return zoneEpocheId;
	}

	public int getHaltestellenId() {
		return haltestellenId;
	}

	public String getVdvServer() {
		return vdvServer;
	}

	public int getTarifzoneId() {
		return tarifzoneId;
	}

	@Override
	public int hashCode() {
		int result = vdvServer != null ? vdvServer.hashCode() : 0;
		result = 31 * result + (tarifZweig != null ? tarifZweig.hashCode() : 0);
		result = 31 * result + haltestellenId;
		result = 31 * result + tarifzoneId;
		result = 31 * result + zoneEpocheId;
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		HstZone hstZone = (HstZone) o;

		if (haltestellenId != hstZone.haltestellenId) return false;
		if (tarifzoneId != hstZone.tarifzoneId) return false;
		if (zoneEpocheId != hstZone.zoneEpocheId) return false;
		if (vdvServer != null ? !vdvServer.equals(hstZone.vdvServer) : hstZone.vdvServer != null) return false;
		// Compared by reference, so both must be the same FahrtArt instance or both must be null.
		return tarifZweig == hstZone.tarifZweig;
	}

	@Override
	public String toString() {
		return "zoneEpocheId=" + zoneEpocheId + ", tarifZweig=" + tarifZweig + ", haltestellenId=" + haltestellenId + ", tarifzoneId=" + tarifzoneId;
	}

	public static class Build implements Builder<HstZone> {
		private FahrtArt tarifZweig;
		private int haltestellenId;
		/**
		 * Public, so it can also be assigned directly. It is not among the required names, so a
		 * null server passes build().
		 */
		public String vdvServer;
		private int tarifzoneId;
		private int zoneEpocheId;
		// Namen der Pflichtwerte, die noch nicht gesetzt wurden
		private Set<String> gesetzt = new HashSet<String>(Arrays.asList(new String[]{"tarifZweig", "haltestellenId", "tarifzoneId", "zoneEpocheId"}));

		public Build tarifZweig(FahrtArt tarifZweig) {
			this.tarifZweig = tarifZweig;
			gesetzt.remove("tarifZweig");
			return this;
		}

		/**
		 * The server is set together with the epoch id. Only the "zoneEpocheId" name is removed.
		 */
		public Build zoneEpocheId(int zoneEpocheId, String vdvServer) {
			this.zoneEpocheId = zoneEpocheId;
			this.vdvServer = vdvServer;
			gesetzt.remove("zoneEpocheId");
			return this;
		}

		public Build haltestellenId(int haltestellenId) {
			this.haltestellenId = haltestellenId;
			gesetzt.remove("haltestellenId");
			return this;
		}

		public Build tarifzoneId(int tarifzoneId) {
			this.tarifzoneId = tarifzoneId;
			gesetzt.remove("tarifzoneId");
			return this;
		}

		@Override
		public HstZone build() {
			// Any setter call counts as set, even tarifZweig(null). For example, with only
			// tarifZweig and haltestellenId set, the message lists tarifzoneId and zoneEpocheId in
			// HashSet order. Calling a setter again just overwrites the value.
			if (gesetzt.size() > 0) {
				throw new IllegalStateException("Fehler: folgende Werte wurden nicht gesetzt: " + this.gesetzt);
			}
			return new HstZone(this);
		}
	}
}
