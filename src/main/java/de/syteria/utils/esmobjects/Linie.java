/*
 * Line record with an internal id, a line number and a server. Its builder requires a number and a
 * server before it creates the object.
 */
package de.syteria.utils.esmobjects;

/**
 * Repräsentiert den Datensatz einer Linie
 */
public class Linie{

    private final int liniePs;
    private final String nr;
    private final String vdvServer;

    public Linie(Build build) {
        this.liniePs = build.liniePs;
        this.nr = build.nr;
        this.vdvServer = build.vdvServer;
    }

    public String getVdvServer() {
		return vdvServer;
	}

	public int getLiniePs() {
        return liniePs;
    }

    public String getNr() {
        return nr;
    }

	/**
	 * Equality uses only liniePs and nr, so two lines with the same id and number from different
	 * servers are equal. hashCode uses the same two fields.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Linie linie = (Linie) o;

		if (liniePs != linie.liniePs) return false;
		return nr.equals(linie.nr);
	}

	@Override
	public int hashCode() {
		int result = liniePs;
		result = 31 * result + nr.hashCode();
		return result;
	}

	public static class Build implements Builder<Linie> {

        private int liniePs;
        private String nr;
        private String vdvServer;

		public Build setVdvServer(String vdvServer) {
			this.vdvServer = vdvServer;
			return this;
		}

		/**
		 * If this is never called, liniePs stays 0 and build() does not object.
		 */
		public Build setLiniePs(int liniePs) {
            this.liniePs = liniePs;
            return this;
        }

        public Build setNr(String nr) {
            this.nr = nr;
            return this;
        }

        @Override
        public Linie build() {
            if (this.nr == null || this.vdvServer == null) throw new IllegalStateException("nr und vdvServer muss gesetzt sein!");
            return new Linie(this);
        }
    }

    /**
     * vdvServer is left out of the text. For example, id 7 and number "12" give Linie{liniePs=7,
     * nr='12'}.
     */
    @Override
    public String toString() {
        return "Linie{" + "liniePs=" + liniePs + ", nr='" + nr + '\'' + '}';
    }
}
